/*
 * Abstracts sign-in state: checking it, logging in to get an integer id, and logging out.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single

interface LoginRepository {
    fun isLogin(): Boolean
    fun login(email: String, password: String): Single<Int>
    fun logout(password: String): Single<Unit>
}
