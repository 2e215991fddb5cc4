/*
 * Carries one song's per-instrument scores and star ratings with its song id, and builds a map for
 * the database that keeps only the values above zero and a non-null id.
 */
package plugin.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class Records{
	public long scoreViolin;
	public long scoreViola;
	public long scoreCello;
	public double starViolin;
	public double starViola;
	public double starCello;
	public String songId;

	public Records(){

	}
	@Exclude
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> result = new HashMap<>();
		// A score of 0 or less writes no key at all.
		if(scoreViolin>0)
			result.put("scoreViolin", scoreViolin);
		if(scoreViola>0)
			result.put("scoreViola", scoreViola);
		if(scoreCello>0)
			result.put("scoreCello", scoreCello);

		if(starViolin>0)
			result.put("starViolin", starViolin);
		if(starViola>0)
			result.put("starViola", starViola);
		if(starCello>0)
			result.put("starCello", starCello);

		if(songId!=null)
			result.put("songId", songId);

		return result;
	}
}
