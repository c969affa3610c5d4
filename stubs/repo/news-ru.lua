-- name = "Новости"
-- description = "Свежие новости"
-- author = "Repo Team"
-- version = "1.0"
-- type = "widget"
-- lang = "ru"

function on_resume()
    ui:show_text("news-ru.lua")
end
