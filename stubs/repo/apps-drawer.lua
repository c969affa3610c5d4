-- name = "Apps drawer"
-- description = "Apps grouped by category"
-- author = "Repo Team"
-- version = "1.0"
-- type = "drawer"

function on_resume()
    ui:show_text("apps-drawer.lua")
end
