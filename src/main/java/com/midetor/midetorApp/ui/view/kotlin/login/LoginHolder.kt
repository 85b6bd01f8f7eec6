package com.midetor.midetorApp.ui.view.kotlin.login

/**
 * Gives the login reply's completion, LoginDetailRecorder, the Login screen whose user
 * and database handler it reads.
 */
internal class LoginHolder(val login: Login)
