/*
 * Runs the main screen: a navigation drawer swaps fragments in fl_container, a toolbar search
 * filters a local user list and also queries the server, and a logout path clears local state.
 * onCreate sets the layout, then calls init and then initControl. init requests permissions, shows
 * the home fragment, starts the background sync services and fills the drawer header from
 * preferences; initControl wires the click listeners and the debounced search stream. A drawer
 * click goes through onClick, which resets every nav item before a show method highlights its own
 * item and posts a delayed fragment replace. Permission and crop results are passed to
 * NewGroupFragment when it is the fragment in fl_container.
 */
package com.app.messia.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.DividerItemDecoration
import android.util.Log
import android.view.View
import android.widget.EditText

import com.app.messia.R
import com.app.messia.adapter.HomeUserAdapter
import com.app.messia.fragment.CallFragment
import com.app.messia.fragment.ContactFragment
import com.app.messia.fragment.HomeFragment
import com.app.messia.fragment.NewGroupFragment
import com.app.messia.fragment.SecretChatFragment
import com.app.messia.fragment.SettingFragment
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.LogoutResponse
import com.app.messia.model.response.SearchUserResponse
import com.app.messia.service.FetchUserDetailsIntentService
import com.app.messia.service.FetchUserGroupIntentService
import com.app.messia.service.SyncContactIntentService
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.ImageUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.ToastUtils
import com.app.messia.util.ValidationUtils
import com.app.messia.util.database.DatabaseDeleteUtils
import com.app.messia.util.database.DatabaseReadUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.theartofdev.edmodo.cropper.CropImage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import kotlinx.android.synthetic.main.activity_home.*

import java.util.concurrent.TimeUnit

/**
 * Handles drawer clicks, the user dialog callbacks and both MaterialSearchView listener
 * interfaces; initControl registers the search listeners against this instance.
 */
class HomeActivity : BaseTwillioActivity(), View.OnClickListener,
        UserDetailFrag.OnUserDialogItemClick, MaterialSearchView.SearchViewListener,
        MaterialSearchView.OnQueryTextListener {

    /**
     * Time of the last back press that showed the exit toast. Its starting value of 0 means the
     * first press always takes the toast branch, because 0 + 2000 is far below the current time.
     */
    private var mBackPressedTime: Long = 0

    /**
     * Holds the logout request so onPause can dispose it; each logout tap overwrites it with the
     * new request.
     */
    private var logoutDisposable: Disposable? = null


    /**
     * setContentView must run before init and initControl, because both read views through the
     * synthetic properties of activity_home.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        init()
        initControl()

    }

    /**
     * Reaches the EditText inside MaterialSearchView by its id, so RxTextView can watch the raw
     * text changes.
     */
    private fun getSearchEditTextView(): EditText {
        val searchView = findViewById<MaterialSearchView>(R.id.search_view)
        return searchView.findViewById<EditText>(R.id.searchTextView)
    }

    /**
     * If any of the three permissions is missing, all three are requested together. Their order in
     * the array sets the order of grantResults under RC_PERM_ALL, so index 2 is READ_CONTACTS.
     */
    private fun requestAllPermision() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(
                            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CONTACTS), RC_PERM_ALL)
        }
    }

    private fun initControl() {
        // The floating button opens NewMessageActivity without closing the drawer or the search.
        iv_fab_msg.setOnClickListener {
            startActivity(Intent(this@HomeActivity, NewMessageActivity::class.java))
        }

        iv_edit.setOnClickListener {

            // Passes is_to_edit = true to UserProfileActivity, then closes the drawer behind the
            // new activity.
            val intent = Intent(this@HomeActivity, UserProfileActivity::class.java)
            intent.putExtra("is_to_edit", true)
            startActivity(intent)
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        // All seven drawer rows share onClick, which tells them apart by view id.
        ll_home.setOnClickListener(this)
        ll_secret_chat.setOnClickListener(this)
        ll_new_groups.setOnClickListener(this)
        ll_calls.setOnClickListener(this)
        ll_contacts.setOnClickListener(this)
        ll_setting.setOnClickListener(this)
        ll_logout.setOnClickListener(this)

        // Opening the search makes onSearchViewShown show rv_users, and closing it hides the list
        // again.
        iv_toolbar_search.setOnClickListener { search_view.showSearch() }
        search_view.setOnSearchViewListener(this)
        search_view.setOnQueryTextListener(this)

        // Must run after the search view is in the layout, since it looks up the inner EditText at
        // once.
        initSearchTextChangeEvent()
    }

    /**
     * skipInitialValue drops the emission of the current text at subscription time. debounce(500
     * ms) runs on RxJava's computation scheduler, and observeOn returns results to the main
     * thread. Example: typing "ali" quickly and then pausing emits "ali" once; "al" is dropped by
     * the filter.
     */
    private fun initSearchTextChangeEvent() {

        // Searches the server once typing pauses and the query has more than two characters
        RxTextView.textChangeEvents(getSearchEditTextView())
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .map { it.text().toString() }
                .filter { (it.length > 2) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { query ->

                    val accessToken = PreferenceUtils.getAccessToken(this@HomeActivity)

                    val searchType = if (ValidationUtils.isValidEmail(query))
                        EnumUtils.SearchUserType.EMAIL
                    else
                        EnumUtils.SearchUserType.USERNAME

                    // This inner request is not kept in a field, so nothing disposes it. A failure
                    // is only logged, and the list keeps whatever Realm already holds.
                    apiService.searchUser(accessToken, query, searchType.value)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ searchUserResponse -> onSearchUserSuccess(searchUserResponse) }) { error -> Log.e(TAG, "Error is searching user : " + error.message) }

                }
    }


    /**
     * Upserts the user from the search response into Realm. Inside the async transaction it looks
     * the user up by id, creates it with that primary key if absent, then copies the fields with
     * updateValues. A null result writes nothing. The write uses the transaction's own Realm
     * instance, realmAsync, not the outer one.
     */
    fun onSearchUserSuccess(searchUserResponse: SearchUserResponse) {
        Log.i(TAG, "onSearchUserSuccess()")
        Realm.getDefaultInstance().use { realm ->
            try {
                realm.executeTransactionAsync { realmAsync ->
                    val result = searchUserResponse.result
                    if (result != null) {
                        var userBean: UserBean? = realmAsync.where(UserBean::class.java).equalTo("id", result.id).findFirst()
                        if (userBean == null) {
                            userBean = realmAsync.createObject<UserBean>(UserBean::class.java, result.id)
                        }
                        userBean.updateValues(result)
                    }
                }

            } catch (e: Exception) {
                // Only exceptions thrown while starting the transaction reach this catch; they are
                // logged and not shown to the user.
                Log.e(TAG, "Error  : " + e.message)
            }
        }

    }

    /**
     * Text changes and submits both go to filterQuery. The local list is therefore filtered on
     * every keystroke, while the server search above runs only after the debounce.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        return filterQuery(newText)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return filterQuery(query)
    }

    /**
     * A null query returns false, which marks the event as not handled. Otherwise it relies on
     * rv_users already holding the HomeUserAdapter set in init.
     */
    private fun filterQuery(query: String?): Boolean {
        if (query == null)
            return false

        (rv_users.adapter as HomeUserAdapter).filterResults(query)
        return true
    }

    private fun init() {
        requestAllPermision()

        // Shows the home fragment at once with commitAllowingStateLoss; the drawer buttons use the
        // delayed path instead.
        replaceHomeFragment()
        setSupportActionBar(toolbar)
        setUpDrawer()

        // Contact sync starts here whether or not READ_CONTACTS is granted yet.
        // onRequestPermissionsResult starts it again once the grant arrives.
        SyncContactIntentService.syncExistingContact(applicationContext)
        FetchUserDetailsIntentService.fetchUserDetails(this, PreferenceUtils.getId(this))
        // The Handler is created on the main thread, so onReceiveResult runs on the main looper.
        val handler = Handler()
        FetchUserGroupIntentService.fetchUserGroups(applicationContext, object : ResultReceiver(handler) {


            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                super.onReceiveResult(resultCode, resultData)

                // Rooms are joined only when the service reports SUCCESS in the status extra. If
                // xmppChatService is null, the join is skipped.
                if (resultData?.getSerializable("status") == EnumUtils.Status.SUCCESS) {
                    xmppChatService?.joinAllRooms()

                }

            }
        })

        tv_user_name.text = PreferenceUtils.getFullName(this)

        // The signup type is compared by enum ordinal. A mobile signup shows the country code, a
        // space, then the number, while an email signup shows the email. Any other value leaves
        // the text as set in the layout.
        if (PreferenceUtils.getSignUpType(this) == EnumUtils.SignUpType.MOBILE.ordinal) {

            tv_user_mobile.text = String.format("%s %s", PreferenceUtils.getCountryCode(this), PreferenceUtils.getMobile(this))
        } else if (PreferenceUtils.getSignUpType(this) == EnumUtils.SignUpType.EMAIL.ordinal) {

            tv_user_mobile.text = PreferenceUtils.getEmail(this)
        }

        // The small profile image fills the avatar and the original fills the header background.
        // Each falls back to its own placeholder on load or error.
        ImageUtils.setImage(
                imageView = iv_user_image,
                diskCache = true,
                crossFade = true,
                imageUrl = PreferenceUtils.getCompleteSmallProfileUrl(this),
                placeHolderImage = R.drawable.ic_sidebar_placeholder,
                errorImage = R.drawable.ic_sidebar_placeholder)

        ImageUtils.setImage(
                imageView = iv_user_bg,
                diskCache = true,
                imageUrl = PreferenceUtils.getCompleteOriginalProfileUrl(this),
                placeHolderImage = R.drawable.bg_img,
                errorImage = R.drawable.bg_img)

        search_view.setVoiceSearch(true)

        rv_users.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The adapter starts with every other user read from the database and the inherited
        // realmInstance; the search filter works on this list.
        rv_users.adapter = HomeUserAdapter(this,
                DatabaseReadUtils.getAllOtherUser(applicationContext),
                realmInstance,
                true)
    }

    /**
     * The default drawer indicator is turned off so the custom burger icon can show. With the
     * indicator off, the toggle no longer opens the drawer on its own, so the navigation click
     * listener opens it directly. syncState applies the icon after the listener is attached.
     */
    private fun setUpDrawer() {
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        toggle.setDrawerIndicatorEnabled(false)

        toggle.setToolbarNavigationClickListener {
            drawer_layout.openDrawer(GravityCompat.START)
        }
        toggle.setHomeAsUpIndicator(R.drawable.ic_burger_menu)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
    }

    /**
     * Closes the search only if it is open.
     */
    fun closeSearch() {
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        }
    }

    /**
     * Back presses are handled in this order: close the drawer, close the search, return from a
     * secondary fragment to home, then a double tap to exit.
     */
    override fun onBackPressed() {

        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
            return
        }

        if (search_view.isSearchOpen) {
            search_view.closeSearch()
            return
        }

        val curFragment = supportFragmentManager.findFragmentById(R.id.fl_container)

        // Any drawer fragment other than home sends back to home and resets the highlight. A press
        // on the home fragment falls through to the double-tap check.
        if (curFragment is SecretChatFragment || curFragment is NewGroupFragment ||
                curFragment is CallFragment || curFragment is ContactFragment || curFragment is SettingFragment) {
            resetNavItems()
            drawer_layout.closeDrawer(GravityCompat.START)
            showHomeFrag()
            return
        } else if (mBackPressedTime + 2000L > System.currentTimeMillis()) {
            super.onBackPressed()
            return
        } else {
            ToastUtils.show(applicationContext, getString(R.string.message_double_tap_to_exit))
        }

        // Only the toast branch reaches this line; every other branch returns before it.
        mBackPressedTime = System.currentTimeMillis()
    }


    override fun onClick(view: View) {

        // Every click first clears all highlights and shows the search icon again; the settings
        // branch hides the icon once more.
        resetNavItems()
        iv_toolbar_search.visibility = View.VISIBLE
        drawer_layout.closeDrawer(GravityCompat.START)

        when (view.id) {
            R.id.ll_home ->
                showHomeFrag()

            R.id.ll_secret_chat ->
                showSecretChatFrag()

            R.id.ll_new_groups ->
                showNewGroupFrag()

            R.id.ll_calls ->
                showCallFrag()

            R.id.ll_contacts ->
                showContactFrag()

            R.id.ll_setting ->
                showSettingFrag()

            // Logout shows the progress bar, which updateUi(false) makes visible. The bar is
            // hidden again on success or on failure.
            R.id.ll_logout -> {
                updateUi(false)
                callLogoutApi()
            }

        }
    }

    /**
     * Each show method highlights its own row at once. If its fragment is already showing, nothing
     * else changes; otherwise the toolbar updates now and the fragment replace is posted to run
     * 300 ms later.
     */
    private fun showSettingFrag() {

        iv_toolbar_search.visibility = View.GONE
        iv_setting.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_setting_ac))
        tv_settings.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

        if (supportFragmentManager.findFragmentById(R.id.fl_container) !is SettingFragment) {
            Handler().postDelayed({ replaceSettingsFragment() }, 300L)
            tv_toolbar_title.visibility = View.VISIBLE
            iv_toolbar_title.visibility = View.GONE
            tv_toolbar_title.text = resources.getString(R.string.settings)
            iv_fab_msg.visibility = View.GONE
        }
    }

    private fun showContactFrag() {

        iv_contacts.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_contact_ac))
        tv_contacts.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

        if (supportFragmentManager.findFragmentById(R.id.fl_container) !is ContactFragment) {
            Handler().postDelayed({ replaceContactsFragment() }, 300L)
            tv_toolbar_title.visibility = View.VISIBLE
            iv_toolbar_title.visibility = View.GONE
            tv_toolbar_title.text = resources.getString(R.string.all_contacts)
            iv_fab_msg.visibility = View.GONE
        }
    }

    private fun showCallFrag() {

        iv_calls.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_call_ac))
        tv_calls.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

        if (supportFragmentManager.findFragmentById(R.id.fl_container) !is CallFragment) {
            // onClick runs on the main thread, so this block runs straight away; only the fragment
            // replace is delayed.
            runOnUiThread {
                tv_toolbar_title.visibility = View.VISIBLE
                iv_toolbar_title.visibility = View.GONE
                tv_toolbar_title.text = resources.getString(R.string.calls)
                iv_fab_msg.visibility = View.GONE
                Handler().postDelayed({ replaceCallsFragment() }, 300L)
            }
        }
    }

    private fun showNewGroupFrag() {

        iv_groups.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_newgroup_ac))
        tv_group.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

        if (supportFragmentManager.findFragmentById(R.id.fl_container) !is NewGroupFragment) {
            runOnUiThread {
                tv_toolbar_title.visibility = View.VISIBLE
                iv_toolbar_title.visibility = View.GONE
                tv_toolbar_title.text = resources.getString(R.string.new_group)
                iv_fab_msg.visibility = View.GONE

                Handler().postDelayed({ replaceNewGroupFragment() }, 300L)
            }
        }
    }

    private fun showSecretChatFrag() {

        iv_secret_chat.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_secret_ac))
        tv_secret_chat.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

        if (supportFragmentManager.findFragmentById(R.id.fl_container) !is SecretChatFragment) {
            Handler().postDelayed({ replaceSecretChatFragment() }, 300L)
            tv_toolbar_title.visibility = View.VISIBLE
            iv_toolbar_title.visibility = View.GONE
            tv_toolbar_title.text = resources.getString(R.string.secret_chat)
            iv_fab_msg.visibility = View.GONE
        }
    }

    /**
     * Public, because onBackPressed also calls it. Home is the only screen that shows the logo
     * image and the floating button.
     */
    fun showHomeFrag() {

        iv_home.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_home_ac))
        tv_home.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

        if (supportFragmentManager.findFragmentById(R.id.fl_container) !is HomeFragment) {
            Handler().postDelayed({ replaceHomeFragment() }, 300L)
            tv_toolbar_title.visibility = View.GONE
            iv_toolbar_title.visibility = View.VISIBLE
            iv_fab_msg.visibility = View.VISIBLE
        }
    }

    /**
     * The token and the user id come from preferences. Results are delivered on the main thread to
     * onLogoutSuccess or onLogoutFailure.
     */
    private fun callLogoutApi() {

        logoutDisposable = apiService
                .logout(PreferenceUtils.getAccessToken(this), PreferenceUtils.getId(this@HomeActivity))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ logoutResponse -> onLogoutSuccess(logoutResponse) }) { error -> onLogoutFailure(error) }

    }

    /**
     * Preferences and every database table are cleared before RegisterActivity starts. NEW_TASK
     * together with CLEAR_TASK removes this task's back stack, so back cannot return to the home
     * screen. Any exception here is only printed, and the user stays on this screen.
     */
    private fun onLogoutSuccess(result: LogoutResponse) {

        try {

            updateUi(true)

            iv_logout.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_logout_de))
            tv_logout.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue))

            PreferenceUtils.clear(this)
            DatabaseDeleteUtils.clearAllTables()

            val intent = Intent(this@HomeActivity, RegisterActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Hides the progress bar and passes the error, which may be null, to ErrorUtil along with the
     * content view.
     */
    private fun onLogoutFailure(error: Throwable?) {
        error?.printStackTrace()

        updateUi(true)
        ErrorUtil.handlerGeneralError(this@HomeActivity, findViewById(android.R.id.content), error)
    }

    /**
     * true hides the progress bar and false shows it; the flag refers to the screen being usable.
     */
    private fun updateUi(isEnable: Boolean) {
        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE
    }

    /**
     * Sets all seven drawer rows to their inactive icon and black text. Each show method then
     * re-highlights one row.
     */
    fun resetNavItems() {
        iv_home.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_home_de))
        iv_secret_chat.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_secret_de))
        iv_groups.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_newgroup_de))
        iv_calls.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_call_de))
        iv_contacts.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_contact_de))
        iv_setting.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_setting_de))
        iv_logout.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sidebar_logout_de))
        tv_home.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        tv_secret_chat.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        tv_group.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        tv_calls.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        tv_contacts.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        tv_settings.setTextColor(ContextCompat.getColor(this, R.color.text_black))
        tv_logout.setTextColor(ContextCompat.getColor(this, R.color.text_black))
    }

    /**
     * Uses commitAllowingStateLoss, so the replace does not throw if the state is already saved;
     * the change may be lost if the activity is restored.
     */
    private fun replaceHomeFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, HomeFragment.newInstance(), HomeFragment.TAG)
                .commitAllowingStateLoss()
    }

    /**
     * Uses plain commit(), which throws IllegalStateException if it runs after
     * onSaveInstanceState. The same applies to the other drawer fragments below.
     */
    private fun replaceSecretChatFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, SecretChatFragment.newInstance(), SecretChatFragment.TAG)
                .commit()
    }

    fun replaceNewGroupFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, NewGroupFragment.newInstance(), NewGroupFragment.TAG)
                .commit()
    }

    fun replaceCallsFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, CallFragment.newInstance(), CallFragment.TAG)
                .commit()
    }

    private fun replaceContactsFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, ContactFragment.newInstance(), ContactFragment.TAG)
                .commit()
    }

    private fun replaceSettingsFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, SettingFragment.newInstance(), SettingFragment.TAG)
                .commit()
    }

    /**
     * Each request code checks its grantResults array for the expected size. An empty array, as
     * happens when the request is cancelled, never passes the size checks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RC_PERM_ALL -> {
                // Example: grantResults [DENIED, GRANTED, GRANTED] still starts the sync, because
                // only READ_CONTACTS at index 2 is checked. Any array not of length 3 returns
                // silently.
                if (grantResults.size != 3 || grantResults[2] != PackageManager.PERMISSION_GRANTED)
                    return

                SyncContactIntentService.syncExistingContact(applicationContext)
            }

            RC_PERM_CONTACT -> {
                // Expects exactly one result; a denial shows a snackbar explaining why contacts
                // are needed.
                if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    SnackbarUtils.show(findViewById(android.R.id.content), R.string.error_perm_required_view_contacts)
                    return
                }

                SyncContactIntentService.syncExistingContact(applicationContext)
            }

            RC_PERM_PICK_GROUP_IMAGE -> {
                // Both entries must be granted. The image picker then starts only if
                // NewGroupFragment is the current fragment; otherwise the grant is ignored.
                if (grantResults.size != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    SnackbarUtils.show(findViewById(android.R.id.content), R.string.error_perm_required_for_update_group_image)
                    return
                }

                val fragment = supportFragmentManager.findFragmentById(R.id.fl_container)

                if (fragment is NewGroupFragment) {
                    fragment.selectImage()
                }
            }
        }
    }

    /**
     * Only crop results are handled. A successful crop passes its Uri to NewGroupFragment if that
     * fragment is current. A crop error is only logged, and a cancel does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            return

        if (resultCode == Activity.RESULT_OK) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_container)

            if (fragment is NewGroupFragment) {
                val result = CropImage.getActivityResult(data)
                val resultUri = result.uri
                fragment.onGroupImageSelected(resultUri)

            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            val result = CropImage.getActivityResult(data)
            val error = result.error
            Log.e(TAG, error.message)
        }
    }

    override fun onPause() {
        super.onPause()

        // Disposing stops the logout callbacks after the activity pauses, even if the request is
        // still running.
        logoutDisposable?.dispose()

        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        }
    }

    override fun onResume() {
        super.onResume()

        // The drawer is closed again on resume, so the screen never comes back with it open.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Opens MessiaCallActivity for the chosen user through the user_id extra.
     */
    override fun makeCall(userId: Int) {
        Log.i(TAG, "makeCall()")

        val intent = Intent(this@HomeActivity, MessiaCallActivity::class.java)
        intent.putExtra("user_id", userId)
        startActivity(intent)
    }

    /**
     * This callback and the next two only log.
     */
    override fun startSecretChat() {
        Log.i(TAG, "startSecretChat()")
    }

    override fun clearChatHistory() {
        Log.i(TAG, "clearChatHistory()")
    }

    override fun deleteUserChat() {
        Log.i(TAG, "deleteUserChat()")
    }

    override fun onSearchViewClosed() {
        Log.i(TAG, "onSearchViewClosed()")
        // rv_users is shown only while the search is open, so the filtered list sits over the
        // fragment content only during a search.
        rv_users.visibility = View.GONE
    }

    override fun onSearchViewShown() {
        Log.i(TAG, "onSearchViewShown()")
        rv_users.visibility = View.VISIBLE
    }

    /**
     * Request codes for the permission and crop results. RC_PERM_CONTACT and
     * RC_PERM_PICK_GROUP_IMAGE are public, while RC_PERM_ALL is used only inside this class.
     */
    companion object {

        /**
         * TAG is a nullable var because simpleName can be null; it labels all the log lines above.
         */
        var TAG: String? = HomeActivity::class.simpleName

        private const val RC_PERM_ALL = 101

        const val RC_PERM_CONTACT = 201

        const val RC_PERM_PICK_GROUP_IMAGE = 301
    }
}
