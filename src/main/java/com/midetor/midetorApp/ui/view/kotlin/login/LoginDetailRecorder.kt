package com.midetor.midetorApp.ui.view.kotlin.login

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Runs after login; formattedDate is a shared ref, so its value is read at invoke time, not when
 * the lambda is built.
 */
internal class LoginDetailRecorder(
    private val parent: LoginHolder,
    private val formattedDate: Ref.ObjectRef<*>
) : Lambda<Unit>(1), (JSONObject?) -> Unit {
    override fun invoke(jsonObject: JSONObject?) {
        // The looked-up name decides between insert and update, so it must be refreshed before the
        // branch.
        parent.login.uName_db = parent.login.dataBaseHandler!!.getUserName(parent.login.sUserName)
        // No stored login for this user yet: insert, otherwise refresh the existing row
        if (parent.login.uName_db
                .equals(null)
        ) {
            // The coin count starts at 0 for a first login.
            parent.login.dataBaseHandler!!.insertLoginDetail(
                parent.login.sUserName,
                formattedDate.element as String, 0
            )
        } else {
            // Quote characters in the user name are doubled so they stay inside the SQL literals
            val escapedName = parent.login.sUserName?.replace("'", "''")
            // The update also resets coins to 0, so every later login clears the stored count.
            parent.login.dataBaseHandler!!
                .updatedata("UPDATE 'Login_table' SET name='" + escapedName + "', date='" + formattedDate.element as String + "', coins='0' Where name='" +
                        escapedName + "'")
        }
    }
}
