-- name = "Weather"
-- description = "Forecast for today"
-- author = "Repo Team"
-- version = "1.1"
-- type = "widget"

function on_resume()
    ui:show_text("weather.lua")
end
