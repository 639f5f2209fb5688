/*
 * Pairs a list of user records with a total count, and either may be null.
 */
package com.synolor.arke.app.bean

data class UserList(
    var data: List<UserData>?,
    var total: Int?
)
