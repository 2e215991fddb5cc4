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
