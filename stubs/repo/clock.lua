-- name = "Clock"
-- description = "Big clock with the date"
-- author = "Repo Team"
-- version = "1.2"
-- type = "widget"

function on_resume()
    ui:show_text("clock.lua")
end
