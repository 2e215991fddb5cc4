#!/usr/bin/env bash
# Seeds the Parse server that parse-server/start.sh starts with a few shared songs for the portal
# example: three users (one an admin), five songs (two pending, one of them with no country yet),
# two requested songs, a comment and a like; puts each song's file into the storage folder; writes
# the users' ids to target/portal-seed.lua, which examples/main.lua reads. It empties those classes
# first.
set -e
cd "$(dirname "$0")/.."
URL=${PARSE_URL:-http://127.0.0.1:1337/parse}
H=(-H "X-Parse-Application-Id: violin" -H "X-Parse-Master-Key: ${PARSE_MASTER_KEY:-violin-master}"
   -H "Content-Type: application/json")
BUCKET=target/storage  # the Firebase Storage stand-in's default bucket (firebase.storageBucket)

post() { curl -sf "${H[@]}" -X POST "$URL/$1" -d "$2" | sed 's/.*"objectId":"\([^"]*\)".*/\1/'; }
user() { echo "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"$1\"}"; }
song() { # songId title owner countryCode (empty: none) status playCount likeCount author
    post classes/SharedSong "{\"songId\":\"$1\",\"title\":\"$2\",\"owner\":$(user "$3"),${4:+\"countryCode\":\"$4\",}
        \"status\":\"$5\",\"playCount\":$6,\"likeCount\":$7,\"author\":\"$8\",\"rivision\":1,
        \"commentCount\":0,\"violinFile\":\"songs/$1.mid\"}" >/dev/null
    mkdir -p "$BUCKET/songs"
    cp examples/scale.mid "$BUCKET/songs/$1.mid"
}

for class in _User UserAdmin SharedSong RequestedSong SharedSongComment RequestedSongComment \
        UserLikedSong UserRequestedSong; do
    curl -s "${H[@]}" -X DELETE "$URL/purge/$class" >/dev/null
done

# the portal shows who shared and commented: users are readable by all
PUBLIC='"ACL":{"*":{"read":true}}'
ALICE=$(post users '{"username":"alice","password":"alice","displayName":"Alice",'"$PUBLIC"'}')
BOB=$(post users '{"username":"bob","password":"bob","displayName":"Bob",'"$PUBLIC"'}')
ADMIN=$(post users '{"username":"admin","password":"admin","displayName":"Admin",'"$PUBLIC"'}')
post classes/UserAdmin "{\"uid\":\"$ADMIN\"}" >/dev/null

song song5 "Ode to Joy" "$BOB" "" pending 0 0 "Beethoven"
song song1 "Bèo dạt mây trôi" "$ALICE" VN accept 12 3 ""
song song2 "Canon in D" "$BOB" US accept 30 5 "Pachelbel"
song song3 "Trống cơm" "$ALICE" VN accept 5 8 ""
song song4 "Greensleeves" "$BOB" GB pending 1 0 ""
post classes/SharedSongComment "{\"songId\":\"song1\",\"comment\":\"So beautiful\",\"user\":$(user "$BOB")}" >/dev/null
post classes/UserLikedSong "{\"uid\":\"$ALICE\",\"songId\":\"song2\"}" >/dev/null
REQ=$(post classes/RequestedSong '{"title":"Hello Vietnam","artist":"Phạm Quỳnh Anh","count":4}')
post classes/RequestedSong '{"title":"Yesterday","artist":"The Beatles","count":2}' >/dev/null
post classes/RequestedSongComment "{\"requestId\":\"$REQ\",\"comment\":\"Please!\",\"user\":$(user "$ALICE")}" >/dev/null

mkdir -p target
printf 'return {alice = "%s", bob = "%s", admin = "%s"}\n' "$ALICE" "$BOB" "$ADMIN" > target/portal-seed.lua
echo "portal-seed: alice $ALICE, bob $BOB, admin $ADMIN"
