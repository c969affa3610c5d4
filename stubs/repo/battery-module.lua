-- name = "Battery module"
-- description = "Battery level for other scripts"
-- author = "Repo Team"
-- version = "1.0"
-- type = "module"

function on_resume()
    ui:show_text("battery-module.lua")
end
