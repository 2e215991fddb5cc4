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
