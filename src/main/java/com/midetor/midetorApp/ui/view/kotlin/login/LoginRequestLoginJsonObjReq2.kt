package com.midetor.midetorApp.ui.view.kotlin.login

/**
 * Gives the login reply's completion, LoginRequestLoginJsonObjReq21, the Login screen whose user
 * and database handler it reads.
 */
internal class LoginRequestLoginJsonObjReq2(val login: Login)
