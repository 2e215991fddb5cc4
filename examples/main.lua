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

local signin = require "plugin.signin"
local function loginGoogle()
    signin.loginGoogle(function(event)
        if event.name == "onSignInSucceed" then
            print("loginGoogle: " .. event.results.googleId .. " " .. event.results.displayName .. " " .. tostring(event.results.photoUrl))
        else
            print("loginGoogle: " .. event.name .. " " .. event.results.error)
        end
    end)
end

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
    -- One screen at a time: the simulator hands a closing screen's result to the screen below it.
    loginGoogle()
end)
