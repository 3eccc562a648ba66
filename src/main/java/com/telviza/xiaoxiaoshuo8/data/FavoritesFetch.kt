package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzApi
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess

private class FavoritesFetch(
    private val repository: ForumRepository,
    private val page: Int
) : () -> Any? {
    override fun invoke(): Any? {
        val api = repository.api
        val response = api.http.get(DiscuzSite.favorites(page), api.jsonOpts)
        // The status is checked before the body is parsed as JSON, and loginGuard sees the JSON
        // before parseFavorites does.
        response.requireSuccess()
        val json = response.json()
        DiscuzApi.loginGuard(json)
        return DiscuzParser.parseFavorites(json)
    }
}
