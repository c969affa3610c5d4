-- name = "Google search"
-- description = "Search the web"
-- author = "Repo Team"
-- version = "1.0"
-- type = "search"
-- prefix = "g|google"

function on_resume()
    ui:show_text("google-search.lua")
end
