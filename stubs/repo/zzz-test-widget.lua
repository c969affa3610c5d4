-- name = "Test widget"
-- description = "Only for testing the repository"
-- version = "0.1"
-- type = "widget"

function on_resume()
    ui:show_text("zzz-test-widget.lua")
end
