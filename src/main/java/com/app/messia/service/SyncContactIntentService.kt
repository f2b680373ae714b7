/*
 * Reads the device address book into ContactBean rows, one for the first email row each contact
 * returns and one for each phone number that parses, then sends the distinct numbers and emails to
 * the server in a single blocking call. On a successful reply with a result, it replaces every
 * stored ContactBean in Realm with this run's list and links contacts to the returned users.
 * Control runs from syncExistingContact to onHandleIntent on the IntentService worker thread,
 * through the permission check, into fetchContact. The contactsModels list is the state shared by
 * the cursor walk, the request and the Realm write.
 */
package com.app.messia.service

import android.Manifest
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.util.Log
import com.app.messia.connection.ApiService
import com.app.messia.model.bean.ContactBean
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.SyncAllContactResponse
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.google.gson.Gson
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import io.realm.Realm
import java.util.Locale
import retrofit2.Response

class SyncContactIntentService : IntentService(TAG) {

    /**
     * Created on first use, with a 180 s connect timeout and 300 s read and write timeouts; these
     * bound how long the blocking syncAllContacts call can hold the worker thread.
     */
    private val apiService: ApiService by lazy {
        ApiService.create(connectTimeoutInSec = 180L, readTimeoutInSec = 300L, writeTimeoutInSec = 300L)
    }

    private var gsonInstance: Gson = Gson()

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and hands the same intent back. It must be set here, before any
        // intent is handled.
        setIntentRedelivery(true)
    }

    /**
     * The intent's extras are never read; every start does the same full sync. Without
     * READ_CONTACTS the method returns quietly, and anything that escapes fetchContact is only
     * logged.
     */
    override fun onHandleIntent(intent: Intent?) {
        Log.i(TAG, "onHandleIntent()")
        try {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            fetchContact()
        } catch (e: Exception) {
            Log.e(TAG, "Error in syncing contact: " + e.message)
        }
    }

    private fun fetchContact() {

        val contactsModels: ArrayList<ContactBean> = ArrayList<ContactBean>()

        // Built once per run and reused for every number parsed below.
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.createInstance(this)

        try {

            val projectionName = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
            )

            // If the resolver returns null, the ?.use block is skipped entirely, so no request is
            // sent and stored contacts stay as they are.
            val cursorContact: Cursor? = contentResolver
                .query(
                    ContactsContract.Contacts.CONTENT_URI, projectionName, null, null, null
                )

            cursorContact?.use { nContact ->

                if (nContact.moveToFirst()) {

                    // An empty contacts table makes moveToFirst false, which skips the request and
                    // the Realm update as well.
                    do {

                        val vId =
                            nContact.getString(nContact.getColumnIndex(ContactsContract.Contacts._ID))

                        val vName =
                            nContact.getString(nContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))

                        val hasPhone: Int =
                            nContact.getInt(nContact.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))


                        // The contact id is bound as a selection argument, so only that contact's
                        // email rows come back.
                        val cursorEmail = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, arrayOf(
                                ContactsContract.CommonDataKinds.Email.DATA
                            ), ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(
                                vId
                            ), null
                        )

                        cursorEmail.use { nEmail ->

                            if (nEmail.moveToFirst()) {
                                // Only the first returned row is read, so a contact with several
                                // emails contributes one.
                                val vEmailUserName =
                                    nEmail.getString(nEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))

                                // The contact is dropped only when the sign-up type equals the
                                // EMAIL ordinal and the address is an exact, case-sensitive match
                                // with the stored email.
                                val contact = ContactBean(
                                    displayName = vName,
                                    email = vEmailUserName
                                )

                                // Skip the signed-in user's own email
                                if (!PreferenceUtils.getSignUpType(this).equals(EnumUtils.SignUpType.EMAIL.ordinal) || vEmailUserName != PreferenceUtils.getEmail(
                                        this
                                    )
                                ) {
                                    contactsModels.add(contact)
                                }
                            }
                        }

                        //STARTING POINT FOR CONTACT NUMBER
                        if (hasPhone > 0) {

                            // This runs whether or not an email row was added, so one contact can
                            // yield both an email row and several phone rows.
                            val cursorPhone = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                                ), ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(
                                    vId
                                ), null
                            )

                            cursorPhone.use { nPhone ->

                                if (nPhone.moveToFirst()) {
                                    do {
                                        try {
                                            val vPhoneNo =
                                                nPhone.getString(nPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                                            // The default locale's country is the region for
                                            // numbers written without a plus sign. With region US,
                                            // "(415) 555-0100" gives country code 1 and national
                                            // number 4155550100, stored as "+1" and "4155550100".
                                            val phoneNumber: Phonenumber.PhoneNumber =
                                                phoneUtil.parse(
                                                    vPhoneNo,
                                                    Locale.getDefault().country
                                                )

                                            val countryCode =
                                                "+" + phoneNumber.countryCode.toString()
                                            val mobile = phoneNumber.nationalNumber.toString()

                                            val contact = ContactBean(
                                                displayName = vName,
                                                country_code = countryCode,
                                                mobile_no = mobile
                                            )

                                            // Skip the signed-in user's own number
                                            if (!PreferenceUtils.getSignUpType(this).equals(
                                                    EnumUtils.SignUpType.MOBILE.ordinal
                                                )
                                                ||
                                                (mobile != PreferenceUtils.getMobile(this))
                                            ) {
                                                // The own-number check compares only the national
                                                // number; the country code is not compared.
                                                contactsModels.add(contact)
                                            }

                                        } catch (numberParseException: Exception) {
                                            // A number that fails to parse is logged and skipped,
                                            // and the loop goes on with the contact's next number.
                                            Log.e(
                                                TAG,
                                                "Error in parsing number : ${numberParseException.message}"
                                            )
                                        }
                                    } while (nPhone.moveToNext())
                                }
                            }
                        }
                    } while (nContact.moveToNext())


                    // The HashSet collapses numbers shared by several contacts into one entry.
                    // Only the national numbers are sent, without their country codes.
                    val mobileNumbers: HashSet<String?> = HashSet<String?>()
                    contactsModels.filter {
                        it.mobile_no != null
                    }.forEach {
                        mobileNumbers.add(it.mobile_no ?: "")
                    }

                    val emails: HashSet<String?> = HashSet<String?>()
                    contactsModels.filter {
                        it.email != null
                    }.forEach {
                        emails.add(it.email ?: "")
                    }

                    val accessToken = PreferenceUtils.getAccessToken(this)
                    // Gson writes each set as a JSON array string, for example ["4155550100"], in
                    // the set's iteration order.
                    val mobileInput = gsonInstance.toJson(mobileNumbers)
                    val emailInput = gsonInstance.toJson(emails)
                    // execute() blocks this thread; a network failure throws and lands in the
                    // outer catch, leaving Realm unchanged.
                    val result: Response<SyncAllContactResponse> =
                        apiService.syncAllContacts(
                            accessToken, mobileInput, emailInput
                        )
                            .execute()

                    Log.d(TAG, "result: " + result)

                    // A non-2xx status, a null body or a null result leaves Realm untouched.
                    if (result.isSuccessful) {

                        result.body()?.also { apiResult ->
                            Log.d(TAG, "syncAllContactResponse: " + apiResult)
                            apiResult.result?.also { syncResult ->

                                Realm.getDefaultInstance().use { realmInstance ->
                                    realmInstance.executeTransaction { realm ->
                                        Log.d(TAG, "realmAsync: " + contactsModels.size)
                                        // Deleting and copying run in one transaction, so they are
                                        // kept together or not at all. The old userBean links go
                                        // with the deleted rows and are rebuilt below.
                                        realm.where(ContactBean::class.java).findAll()
                                            .deleteAllFromRealm()
                                        // The copy must come before the linking loops, since those
                                        // loops query these managed rows.
                                        realm.copyToRealm(contactsModels)

                                        // An existing UserBean with the same id is reused and
                                        // updated; otherwise one is created with the id as its
                                        // primary key.
                                        syncResult.mobile_users?.also { mobileUsers ->
                                            mobileUsers.forEach { user ->
                                                val userBean =
                                                    realm.where(UserBean::class.java).equalTo("id", user.id)
                                                        .findFirst()
                                                        ?: realm.createObject(UserBean::class.java, user.id)
                                                userBean.updateValues(user)
                                                // contains is a substring match, and findFirst links
                                                // only one contact, so other contacts holding the
                                                // same number stay unlinked. If the user's mobile is
                                                // null, !! throws inside the transaction and the
                                                // whole transaction is cancelled.
                                                realm.where(ContactBean::class.java)
                                                    .contains("mobile_no", userBean.mobile!!)
                                                    .findFirst()?.userBean = userBean
                                            }
                                        }

                                        // Same upsert and link as for mobile users, but matched on
                                        // the email field.
                                        syncResult.email_users?.also { emailUsers ->
                                            emailUsers.forEach { user ->
                                                val userBean =
                                                    realm.where(UserBean::class.java).equalTo("id", user.id)
                                                        .findFirst()
                                                        ?: realm.createObject(UserBean::class.java, user.id)
                                                userBean.updateValues(user)
                                                realm.where(ContactBean::class.java)
                                                    .contains("email", userBean.email!!)
                                                    .findFirst()?.userBean = userBean
                                            }
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The error is only printed; onHandleIntent then returns normally, so the intent is
            // not redelivered.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * A nullable String used both as the worker thread's name and as the log tag.
         */
        val TAG = SyncContactIntentService::class.simpleName
        fun syncExistingContact(applicationContext: Context) {
            // Each call queues another full sync, and queued syncs run one after another on the
            // service's single worker thread.
            applicationContext.startService(Intent(applicationContext, SyncContactIntentService::class.java))
        }
    }
}
