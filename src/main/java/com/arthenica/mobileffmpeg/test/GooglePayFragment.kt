/*
 * Lets a user sign in with a Google account through Firebase Auth, shows their profile, keeps a
 * coin balance under users/<uid> in the Firebase Realtime Database, and buys coin packages through
 * GoogleBillingUtil. onViewCreated must run first, because it builds the billing helper, the
 * views, the sign-in client, FirebaseAuth and the database reference that later methods
 * dereference with !! or as lateinit. Sign-in flows from signIn to onActivityResult, then
 * firebaseAuthWithGoogle, onSignInComplete and loadCoins, whose listener keeps the coins and
 * hasUserData fields current. A buy button records purchaseType before launching billing, and
 * BillingListener.onPurchaseSuccess reads that field with coins and hasUserData to either create
 * the record or add to the stored balance.
 */
package com.arthenica.mobileffmpeg.test

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.add.subtitle.R
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.arthenica.mobileffmpeg.bean.User
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.tjbaobao.gitee.billing.GoogleBillingUtil
import com.tjbaobao.gitee.billing.OnGoogleBillingListener
import java.util.Locale

// A fragment for in-app payment and Google authentication
class GooglePayFragment : Fragment() {

    companion object {
        /**
         * Passed to startActivityForResult in signIn, and onActivityResult handles only results
         * that carry this value.
         */
        private const val REQUEST_CODE_SIGN_IN = 9001
    }

    // Controls for in-app billing
    private lateinit var googleBillingUtil: GoogleBillingUtil
    /**
     * Points at the users node, and each user's record is the child keyed by their Firebase uid.
     */
    private lateinit var myRef: DatabaseReference
    private lateinit var firebaseDatabase: FirebaseDatabase
    /**
     * Nullable, but assigned in onViewCreated, which runs before onStart and onResume; those
     * methods and the buy handlers dereference it with !!.
     */
    private var firebaseAuth: FirebaseAuth? = null
    private var googleSignInClient: GoogleSignInClient? = null
    private lateinit var signInButton: SignInButton
    private lateinit var signOutButton: Button
    private lateinit var displayName: TextView
    private lateinit var profileImage: ImageView
    /**
     * Created in onViewCreated, shown by showLoginProgress and dismissed by hideProgress.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the inflated layout, so onCreateView returns the same View hierarchy when the
     * fragment's view is requested again.
     */
    private var rootView: View? = null
    private var userId: String? = null
    private var userEmail: String? = null
    /**
     * Set by the loadCoins listener: false when no record exists under the uid, true once one is
     * read. onPurchaseSuccess uses it to choose between writing a whole new User and updating only
     * the coins child.
     */
    private var hasUserData: Boolean = false
    /**
     * The last balance read from the database, parsed from the stored string; purchased coins are
     * added to this value.
     */
    private var coins: Int = 0
    private lateinit var coinsText: TextView
    /**
     * Holds the package chosen by the last buy button, from 1 to 3. It starts at 0, which matches
     * no branch in onPurchaseSuccess, so a purchase reported before any button press credits no
     * coins.
     */
    private var purchaseType: Int? = 0
    private val buffer = StringBuffer()
    private val TAG: String = "auto-subtitle"

    // A listener for open sign in window
    private fun onSignInClick(view: View) {
        signIn()
    }

    // A listener for signing out
    private fun onSignOutClick(view: View) {
        signOut()
    }

    // A listener for buying the first coin package
    private fun onBuy1Click(view: View) {
        // The coin record is keyed by uid, so buying needs a signed-in user; otherwise only a
        // toast is shown. purchaseType is set before launching so the billing callback knows which
        // amount to credit.
        if (firebaseAuth!!.currentUser != null) {
            purchaseType = 1
            googleBillingUtil.purchaseInApp(activity, googleBillingUtil.getInAppSkuByPosition(0))
        } else {
            Toast.makeText(activity, getString(R.string.login_first), Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Handles the second coin package, like onBuy1Click but with purchaseType 2 and position 1.
     */
    private fun onBuy2Click(view: View) {
        if (firebaseAuth!!.currentUser != null) {
            purchaseType = 2
            googleBillingUtil.purchaseInApp(activity, googleBillingUtil.getInAppSkuByPosition(1))
        } else {
            Toast.makeText(activity, getString(R.string.login_first), Toast.LENGTH_SHORT).show()
        }
    }
    // A listener for buying the third coin package
    private fun onBuy3Click(view: View) {
        if (firebaseAuth!!.currentUser != null) {
            purchaseType = 3
            googleBillingUtil.purchaseInApp(activity, googleBillingUtil.getInAppSkuByPosition(2))
        } else {
            Toast.makeText(activity, getString(R.string.login_first), Toast.LENGTH_SHORT).show()
        }
    }

    // After signing out, show the signed-out state
    private fun onSignOutComplete(task : Task<Void>) {
        // Runs once the Google client's sign-out task completes; passing null hides the profile
        // views and shows the sign-in button again.
        updateUi(null)
    }

    // Save user basic data
    private fun saveUser(coins: String, email: String) {
        // Writes the whole User object under users/<uid>, replacing any existing record, with
        // coins stored as a string. userId must already be set by a signed-in flow, or the !!
        // throws.
        val user = User(coins, email)

        myRef.child(userId!!).setValue(user).addOnSuccessListener(){ onCoinsUpdated() }.addOnFailureListener(){ onCoinsUpdateFailed(it) }
    }

    // Show successful info after having saved users
    private fun onCoinsUpdated() {
        Toast.makeText(activity, "Update coins successfully", Toast.LENGTH_LONG).show()
    }

    // User does not update successfully
    private fun onCoinsUpdateFailed(it: Exception) {
        Toast.makeText(activity, "Update coins failed", Toast.LENGTH_LONG).show()
    }

    // During sign in complete, if it is successful, load their available coins from database
    private fun onSignInComplete(task: Task<AuthResult>) {
        // On success the profile is shown, then userId and userEmail are cached before loadCoins,
        // which needs userId. The progress dialog is dismissed in both branches.
        if (task.isSuccessful) {
            Log.d(TAG, "signInWithCredential:success")
            val user = firebaseAuth!!.currentUser
            updateUi(user)
            if (firebaseAuth!!.currentUser != null) {
                userId = firebaseAuth!!.currentUser!!.uid
                userEmail = firebaseAuth!!.currentUser!!.email
                loadCoins()
            }
        } else {
            // If sign in fails, display a message to the user.
            Log.w(TAG, "signInWithCredential:failure", task.exception)
            Toast.makeText(activity, "Login Failed!", Toast.LENGTH_LONG).show()
        }
        hideProgress()

    }

    // Load the user's coins
    private fun loadCoins() {
        // addValueEventListener stays registered, so onDataChange fires once with the current data
        // and again after each later write to this user, including writes from saveUser and
        // saveCoins. This keeps coins and hasUserData in step with the database.
        myRef.child(userId!!).addValueEventListener(object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(TAG, "Failed to read user", databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user = dataSnapshot.getValue(User::class.java)
                // With no record, a starting balance of 20 is written and shown. That write
                // triggers onDataChange again with a non-null User, which then sets hasUserData to
                // true and coins to 20.
                if (user == null) {
                    hasUserData = false
                    // User Null - Save User Data and Display them
                    saveUser("20", userEmail!!)
                    // The callback can arrive after the fragment is detached, when getString and
                    // the views can't be used, so isAdded guards them.
                    if (isAdded) {
                        coinsText.text = String.format(getString(R.string.coinsNum), 20)
                    }
                    Log.e(TAG, "User data is null!")
                    return
                } else {
                    hasUserData = true
                    // The stored balance is a string; parseInt throws NumberFormatException if it
                    // isn't an integer.
                    coins = Integer.parseInt(user.coins)
                    if (isAdded) {
                        coinsText.text = String.format(getString(R.string.coinsNum), coins)
                    }
                }

            }
        })

    }

    // Sign in
    private fun signIn() {
        // Opens the Google account picker, and the chosen account comes back in onActivityResult
        // under REQUEST_CODE_SIGN_IN.
        val signInIntent = googleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN)
    }

    // Sign out
    private fun signOut() {
        // Signs out of both Firebase and the Google client; the UI is reset only when the Google
        // sign-out task completes.
        firebaseAuth!!.signOut()
        googleSignInClient!!.signOut().addOnCompleteListener(requireActivity()) { onSignOutComplete(it) }
    }

    // Hide the progress dialog and show the signed-in or signed-out state
    private fun updateUi(user: FirebaseUser?) {
        // Dismisses the login dialog before switching views, so neither a sign-in nor a sign-out
        // leaves it showing.
        hideProgress() // hide progress dialog
        if (user != null) {
            // If they sign in successfully, display their account info
            displayName.text = user.displayName
            displayName.visibility = View.VISIBLE
            val photoUrl = user.photoUrl
            if (photoUrl != null) {
                // Glide loads the photo asynchronously into profileImage; with no photo URL the
                // image view is left as it was.
                Glide.with(this).load(photoUrl).into(profileImage)
            }
            profileImage.visibility = View.VISIBLE
            signInButton.visibility = View.GONE
            signOutButton.visibility = View.VISIBLE
        } else {
            // If they sign out, do not display their account info
            displayName.visibility = View.GONE
            profileImage.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
            signOutButton.visibility = View.GONE
        }
    }


    // Save the user's new coins after buying
    private fun saveCoins(coins: String) {
        // Writes only the coins child, leaving the stored email as it is, and skips an empty
        // string. Example: a stored balance of 20 plus the 150 package is saved as "170".
        if(!TextUtils.isEmpty(coins)) {

            myRef.child(userId!!).child("coins").setValue(coins)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle the result of the Google sign-in screen
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // getResult(ApiException) throws when sign-in was cancelled or failed, and the catch
            // only logs it. A returned account is passed on to be exchanged for a Firebase
            // credential.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Sign-in succeeded
                val account = task.getResult(ApiException::class.java)

                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Sign-in failed
                Log.w(TAG, "Google sign in failed", e)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflates only on the first call, then returns the cached view so the same widgets are
        // kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_google_pay, container, false)
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing helper, which is lateinit and set in onViewCreated.
        googleBillingUtil.onDestroy(activity)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the balance each time the fragment returns to the foreground with a signed-in
        // user.
        if (firebaseAuth!!.currentUser != null) {
            userId = firebaseAuth!!.currentUser!!.uid
            userEmail = firebaseAuth!!.currentUser!!.email
            loadCoins()
        }
    }

    override fun onStart() {
        super.onStart()
        // Shows the signed-in or signed-out state for the current Firebase user each time the
        // fragment starts.
        val currentUser = firebaseAuth!!.currentUser
        updateUi(currentUser)
    }


    @SuppressLint("setTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.view == null) {
            return
        }
        // setSkus is called before the helper is built, with null for subscriptions. The buy
        // handlers later pick products by positions 0, 1 and 2.
        GoogleBillingUtil.isDebug(false)
        val inAppSkus = arrayOf(
            "com.coins15", "com.coins100", "com.coins300"
        )
        GoogleBillingUtil.setSkus(inAppSkus, null)
        googleBillingUtil = GoogleBillingUtil.getInstance(

        ).addOnGoogleBillingListener(activity, BillingListener()
        ).build(activity)

        displayName = requireView().findViewById(R.id.displayName)
        profileImage = requireView().findViewById(R.id.profilePic)
        signInButton = requireView().findViewById(R.id.sign_in_button)
        signOutButton = requireView().findViewById(R.id.sign_out_button)
        coinsText = requireView().findViewById(R.id.coinsNumber)
        progressDialog = ProgressDialog(activity)

        signInButton.setOnClickListener { onSignInClick(it) }
        signOutButton.setOnClickListener { onSignOutClick(it) }

        // Requesting the ID token with the web client id gives firebaseAuthWithGoogle the token it
        // turns into a Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()

        firebaseDatabase = FirebaseDatabase.getInstance()

        myRef = firebaseDatabase.getReference("users")

        // With a user already signed in, the uid and email are cached and the balance is loaded;
        // otherwise the counter shows 0.
        if (firebaseAuth!!.currentUser != null) {
            // need to fetch data again
            userId = firebaseAuth!!.currentUser!!.uid
            userEmail = firebaseAuth!!.currentUser!!.email
            loadCoins()
        } else {
            if (isAdded) {
                coinsText.text = String.format(getString(R.string.coinsNum), 0)
            }
        }

        // Set three click listeners on three buttons to buy coins
        this.view?.findViewById<Button>(R.id.btSubs1)!!.setOnClickListener { onBuy1Click(it) }
        // Sets a listener on the second buy button, and the !! throws if the layout has no view
        // with this id.
        this.view?.findViewById<Button>(R.id.btSubs2)!!.setOnClickListener { onBuy2Click(it) }
        this.view?.findViewById<Button>(R.id.btSubs3)!!.setOnClickListener { onBuy3Click(it) }
    }

    private fun showLoginProgress() {
        // The dialog can't be cancelled, so it stays up while the Firebase sign-in is pending.
        // onSignInComplete dismisses it directly and through updateUi.
        progressDialog!!.setMessage("Logging In, Please wait...")
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        showLoginProgress()
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.id!!)

        // Only the ID token is used; null is passed for the access token.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        firebaseAuth!!.signInWithCredential(credential).addOnCompleteListener(requireActivity()) { onSignInComplete(it) }
    }

    private fun hideProgress() {
        progressDialog!!.dismiss()
    }

    // Handles the billing callbacks
    inner class BillingListener : OnGoogleBillingListener() {

        override fun onSetupSuccess(hasSubscription: Boolean) {
            super.onSetupSuccess(hasSubscription)
        }

        override fun onAcknowledgePurchaseSuccess(isFirstPurchase: Boolean) {
            super.onAcknowledgePurchaseSuccess(isFirstPurchase)
        }

        override fun onConsumeSuccess(purchaseToken: String, isFirstPurchase: Boolean) {
            super.onConsumeSuccess(purchaseToken, isFirstPurchase)
        }

        @SuppressLint("setTextI18n")
        override fun onPurchaseSuccess(purchase: Purchase, isFirstPurchase: Boolean): Boolean {
            // Only the first SKU of the purchase is checked. Its type string selects in-app or
            // subscription handling, and any other type returns false.
            val sku = purchase.skus[0]
            val type = googleBillingUtil.getSkuType(sku)
            when (type) {
                "inapp" -> {
                    Toast.makeText(
                        activity,
                        "Purchase successfully:$sku",
                        Toast.LENGTH_LONG
                    ).show()
                    // Set the corresponding coins according to the package bought
                    when (purchaseType) {
                        // Without a stored record, a new User is written holding just the package
                        // amount. With one, the amount is added to the last-read balance, so
                        // package 1 turns a stored 20 into 170, and the loadCoins listener then
                        // reads the new value back into coins.
                        1 -> if (!hasUserData) {
                            saveUser("150", userEmail!!)
                            if (isAdded) {
                                coinsText.text = String.format(getString(R.string.coinsNum), 150)
                            }
                        } else {
                            val newCoins = coins + 150
                            saveCoins(newCoins.toString())
                            if (isAdded) {
                                coinsText.text = String.format(getString(R.string.coinsNum), newCoins)
                            }
                        }
                        // Package 2 credits 800 the same way, so a stored 20 becomes 820, or a
                        // missing record starts at 800.
                        2 -> if (!hasUserData) {
                            saveUser("800", userEmail!!)
                            if (isAdded) {
                                coinsText.text = String.format(getString(R.string.coinsNum), 800)
                            }

                        } else {
                            val newCoins = coins + 800
                            saveCoins(newCoins.toString())
                            if (isAdded) {
                                coinsText.text = String.format(getString(R.string.coinsNum), newCoins)
                            }

                        }
                        // Package 3 credits 1800, so a stored 20 becomes 1820, or a missing record
                        // starts at 1800.
                        3 -> if (!hasUserData) {
                            saveUser("1800", userEmail!!)
                            if (isAdded) {
                                coinsText.text = String.format(getString(R.string.coinsNum), 1800)
                            }
                        } else {
                            val newCoins = coins + 1800
                            saveCoins(newCoins.toString())
                            if (isAdded) {
                                coinsText.text = String.format(getString(R.string.coinsNum), newCoins)
                            }

                        }
                    }
                }
                "subs" -> Toast.makeText(
                    activity,
                    "subscription successfully:$sku",
                    Toast.LENGTH_LONG
                ).show()
                else -> return false
            }
            //Returns whether processing is successful
            return true
        }

        @SuppressLint("setTextI18n")
        override fun onQuerySuccess(
            skuType: String,
            skuDetails: List<SkuDetails>,
            isFirstQuery: Boolean
        ) {
            // Show the title and price of each package on its button
            if (skuType == "inapp") {
                // Labels are filled by list index, not by SKU id: btSubs1 shows element 1, btSubs2
                // element 0 and btSubs3 element 2. The order of the returned list therefore
                // decides which title and price land on each button.
                if (skuDetails.isNotEmpty()) {
                    view?.findViewById<Button>(R.id.btSubs1)!!.text =
                        String.format(Locale.getDefault(), "%s: %s", skuDetails[1].title, skuDetails[1].price)
                    view?.findViewById<Button>(R.id.btSubs2)!!.text =
                        String.format(Locale.getDefault(), "%s: %s", skuDetails[0].title, skuDetails[0].price)
                    view?.findViewById<Button>(R.id.btSubs3)!!.text =
                        String.format(Locale.getDefault(), "%s: %s", skuDetails[2].title, skuDetails[2].price)
                }
            } else if (skuType == "subs") {
                if (skuDetails.isNotEmpty()) {
                    // For subscriptions only the first buy button's text changes, showing the
                    // first product's price.
                    view?.findViewById<Button>(R.id.btSubs1)!!.text =
                        String.format("Subscription :%s", skuDetails[0].price)
                }
            }
        }
    }
}
