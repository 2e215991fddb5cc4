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

-- com.fenlaro.fluidsynth: each synth plays into target/fluidsynth-<handle>.wav (fluidsynth.audioFile)
local fluid = require "com.fenlaro.fluidsynth"
local function wait(seconds) -- lets the synth play for a while
    local done = os.clock() + seconds
    while os.clock() < done do end
end
print("fluidsynth: isAvailable " .. tostring(fluid.isAvailable) .. ", sdCard " .. fluid.sdCard)
print("tryLoadLibs: " .. tostring(fluid.tryLoadLibs()))
print("fluidInit: " .. fluid.fluidInit())
local sfont = fluid.fluidSfLoad("/usr/share/sounds/sf2/TimGM6mb.sf2", true)
print("fluidSfLoad: " .. sfont)
local programs, presets = fluid.fluidGetListPrograms(sfont), fluid.fluidGetListPresets(sfont)
print("fluidGetListPrograms: " .. #programs .. " programs, program 41: " .. programs[41])
print("fluidGetListPresets: " .. #presets .. " presets, preset 41: " .. presets[41])
fluid.fluidSuspend()
fluid.fluidResume()
print("fluidSuspend, fluidResume: done")
print("fluidProgramSelect: " .. tostring(fluid.fluidProgramSelect(sfont, 0, 0, 40)))
print("fluidProgramChange: " .. tostring(fluid.fluidProgramChange(1, 40)))
print("fluidControlChange: " .. tostring(fluid.fluidControlChange(0, 7, 120)))
print("fluidChannelPressure: " .. tostring(fluid.fluidChannelPressure(0, 100)))
print("fluidPitchWheelSensitivity: " .. tostring(fluid.fluidPitchWheelSensitivity(0, 2)))
print("fluidPitchBend: " .. tostring(fluid.fluidPitchBend(0, 8192)))
print("fluidNoteOn: " .. tostring(fluid.fluidNoteOn(0, 69, 110)))
wait(1)
print("fluidNoteOff: " .. tostring(fluid.fluidNoteOff(0, 69)))
local song = fluid.fluidPlay("examples/scale.mid")
print("fluidPlay: " .. song)
wait(2)
print("stopMusicPlayer: " .. tostring(fluid.stopMusicPlayer(song)))
wait(0.5)
print("stopDefaultPlayer: " .. tostring(fluid.stopDefaultPlayer()))
print("fluidSystemReset: " .. tostring(fluid.fluidSystemReset()))
print("fluidSfUnload: " .. fluid.fluidSfUnload(sfont, true))
fluid.fluidQuit()
print("fluidQuit: done")
local fabric = require "plugin.fabric"
fabric.logEvent("level_done", {score = 12, mode = "easy"})
print("fabric.logEvent: sent level_done")

local analytics = require "plugin.google.analytics"
analytics.init("UA-00000000-1")
analytics.enterScene("Songbook")
analytics.logEvent("song", "play", "Ode", 3)
analytics.logEvent("")
print("google.analytics: init, enterScene, logEvent sent")

local facebook = require "plugin.facebook"
facebook.showAppInviteDialog()
facebook.showGameRequestDialog()
print("facebook: showAppInviteDialog, showGameRequestDialog called")
local signin = require "plugin.signin"
signin.loginGoogle(function(event)
    if event.name == "onSignInSucceed" then
        print("loginGoogle: " .. event.results.googleId .. " " .. event.results.displayName .. " " .. tostring(event.results.photoUrl))
    else
        print("loginGoogle: " .. event.name .. " " .. event.results.error)
    end
end)

local factory = require "com.fenlaro.factory"
print("isPermissionGranted: RECORD_AUDIO " .. tostring(factory.isPermissionGranted("android.permission.RECORD_AUDIO")))
print("isPermissionGranted: true " .. tostring(factory.isPermissionGranted(true)))
print("shouldShowRequestPermissionRationale: WRITE_EXTERNAL_STORAGE " .. tostring(factory.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")))
factory.requestPermission({"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}, function(event)
    for permission, granted in pairs(event.results) do
        print("requestPermission: " .. permission .. " " .. tostring(granted))
    end
    print("isPermissionGranted: RECORD_AUDIO " .. tostring(factory.isPermissionGranted("android.permission.RECORD_AUDIO")))
    print("isPermissionGranted: WRITE_EXTERNAL_STORAGE " .. tostring(factory.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")))
    print("shouldShowRequestPermissionRationale: WRITE_EXTERNAL_STORAGE " .. tostring(factory.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")))
end)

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

-- plugin.sharedsongs: the shared-songs portal, against the Parse server that parse-server/start.sh
-- starts, seeded by examples/portal-seed.sh (which writes the users' ids to target/portal-seed.lua).
-- The screens' actions are done by the simulator's sim.actions (examples/portal-*.actions).
local sharedsongs = require "plugin.sharedsongs"
local seed = loadfile("target/portal-seed.lua")
if not seed then
    print("sharedsongs: run examples/portal-seed.sh first")
else
    local users = seed()
    -- the portal's listen button plays with the app's synth
    fluid.fluidInit()
    fluid.fluidSfLoad("/usr/share/sounds/sf2/TimGM6mb.sf2", true)
    local portal = {uid = users.alice, countryCode = "VN", userLang = "en", isVIPMember = false}
    if os.getenv("PORTAL_USER") then
        portal.uid = users[os.getenv("PORTAL_USER")]
    end
    sharedsongs.gotoSharePortal(portal, function(event)
        local text = ""
        for k, v in pairs(event.results) do
            text = text .. " " .. k .. "=" .. tostring(v)
        end
        print("sharedsongs: " .. event.name .. text)
        if event.name == "onPlay" then
            -- the app plays event.results.violinFile, then comes back to the portal
            sharedsongs.gobackSharePortal({uid = portal.uid, countryCode = portal.countryCode})
        elseif event.name == "onLogin" then
            -- the app signs the user in (as alice here) and comes back to the screen left
            portal.uid = users.alice
            sharedsongs.gobackSharePortal({uid = users.alice})
        end
    end)
    print("gotoSharePortal: opened for " .. tostring(portal.uid))
end
