-- The example: requires each plugin in the build and calls each of its jobs once.

local java = require "plugin.java"
java.fetchRegionInfo(function(event)
    if event.isError then
        print("fetchRegionInfo: error")
    else
        print("fetchRegionInfo: " .. event.result.countryCode .. " " .. event.result.countryName)
    end
end)
print("toUpperCase: " .. java.toUpperCase("violin istanbul", "tr"))
print("toUpperCase: " .. java.toUpperCase("violin istanbul"))

local firebase = require "plugin.firebase"
firebase.init()
local function printConfig(when)
    firebase.getValueFromRemoteConfig({key = "share_portal_enabled", valueType = "BOOLEAN", userProperty = "share_portal"},
        function(event) print("getValueFromRemoteConfig (" .. when .. "): share_portal_enabled = " .. tostring(event.result)) end)
    firebase.getValueFromRemoteConfig({key = "song_list_limit", valueType = "INTEGER"},
        function(event) print("getValueFromRemoteConfig (" .. when .. "): song_list_limit = " .. event.result) end)
    firebase.getValueFromRemoteConfig({key = "parse_server_url"},
        function(event) print("getValueFromRemoteConfig (" .. when .. "): parse_server_url = " .. event.result) end)
end
printConfig("defaults")
local values = firebase.getValuesFromRemoteConfig({keys = {"share_portal_enabled", "song_list_limit"}}).results
print("getValuesFromRemoteConfig: " .. values.share_portal_enabled .. ", " .. values.song_list_limit)
firebase.fetchConfigFromServer(function(event)
    print("fetchConfigFromServer: isSuccess = " .. tostring(event.isSuccess))
    printConfig("after fetch")
end)
firebase.logEvent("play", "songs", "start", "scale", 1)
firebase.logEventSignUp()
firebase.logEventAppOpen()
firebase.logEventSelectContent("song", "scale")
firebase.logEventPostScore({score = 90, level = 3, character = "violinist"})
firebase.logEventTutorialBegin()
firebase.logEventTutorialComplete()
firebase.logEvenLevelUp({level = 4})
firebase.setUserProperty("favorite_song", "scale")
local song = io.open("target/example-song.txt", "w")
song:write("a song to share")
song:close()
firebase.uploadSong({filePath = "target/example-song.txt", storagePath = "songs/example-song.txt"}, function(event)
    print("uploadSong: isError = " .. tostring(event.isError) .. ", storagePath = " .. tostring(event.storagePath))
    firebase.getFileURLByPath(event.storagePath, function(event)
        print("getFileURLByPath: " .. tostring(event.url))
    end)
end)
firebase.uploadSharingPicture({filePath = "target/example-song.txt", storagePath = "pictures/example.txt"}, function(event)
    print("uploadSharingPicture: isError = " .. tostring(event.isError) .. ", downloadUrl = " .. tostring(event.downloadUrl))
end)
firebase.getFileURLByPath("songs/missing.mid", function(event)
    print("getFileURLByPath (missing): isError = " .. tostring(event.isError))
end)
