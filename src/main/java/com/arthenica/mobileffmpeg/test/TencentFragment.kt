/*
 * Turns a picked video or audio file into subtitles: a video's audio track is first extracted to
 * MP3 by an FFmpeg command, then the audio bytes go to a QCloudFileRecognizer. Its asynchronous
 * recognizeResult passes the bracket-timed transcript to one of two parsers, which rebuild it as
 * SRT blocks and plain text in the edit fields and, given a valid name, in files. Coins mirrored
 * from users/<uid>/coins in the Firebase Realtime Database are checked and deducted before each
 * request. The picked video plays on a SurfaceView, tracked by a polling thread. onViewCreated
 * must run first, because onStart and onResume dereference the auth, views and dialog it creates.
 */
package com.arthenica.mobileffmpeg.test

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import app.media.core.LogEvent
import app.media.core.Statistics
import app.media.core.ui.ToastUtils
import app.media.core.util.FileUtils
import app.media.core.util.AudioExtractor

import com.add.subtitle.R
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.bean.User
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener
import com.victor.loading.rotate.RotateLoading

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.regex.Pattern

class TencentFragment : Fragment(), AudioExtractor.AudioExtractorListener,
    SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener, QCloudFileRecognizerListener {
    /**
     * Set by openDownloadStream to the Firebase Storage stream task it waits on.
     */
    private var downloadTask: StreamDownloadTask? = null
    private var languageSpinner: Spinner? = null
    private lateinit var exportSubtitleButton: Button
    /**
     * Playback position in ms, read back from the "media" key of the saved state; the prepared
     * listener seeks to it, so a recreated fragment resumes where it stopped.
     */
    private var savedPosition = 0

    /**
     * Latest seek bar value in ms, since the bar's max is the video duration; it is applied to the
     * player only when the drag ends, in onStopTrackingTouch.
     */
    private var seekProgress = 0
    private var firebaseAuth: FirebaseAuth? = null
    private lateinit var profileImage: ImageView
    private var progressThread: ProgressPoller? = null
    private lateinit var displayNameText: TextView
    /**
     * Engine model passed to the recognizer as engineModelType, replaced in onViewCreated by the
     * stored "languagecode" (default "16k_en"). The exact value "16k_en" also routes results to
     * parseEnglishTranscript; every other value goes to parseChineseTranscript.
     */
    private var languageCode: String = "en-US"
    private lateinit var mp4Button: Button
    private lateinit var mp3Button: Button
    private lateinit var asrButton: Button
    private var preferencesEditor: SharedPreferences.Editor? = null

    /**
     * Balance mirrored from the database by observeUserCoins, and 0 while no user record exists.
     * It is compared with requiredCoins before recognition and with 20 when deciding whether to
     * show an interstitial.
     */
    private var coins: Int = 0

    /**
     * App-specific external files directory; the .srt and .txt outputs are written directly inside
     * it.
     */
    private var outputDir: String? = null
    private var fileNameEdit: EditText? = null
    private lateinit var subtitleEdit: EditText
    private var preferences: SharedPreferences? = null

    private var surfaceView: SurfaceView? = null
    private lateinit var firstFilePathText: TextView
    private lateinit var finalPathText: TextView
    private lateinit var finalSubtitleButton: Button

    private var startTimeText: TextView? = null
    private var endTimeText: TextView? = null
    private var seekBarRef: SeekBar? = null
    private var firebaseStorage: FirebaseStorage? = null
    private var storageRef: StorageReference? = null
    /**
     * Audio sent to recognition: the extracted MP3 after a video pick, or the picked file itself
     * after an audio pick; null until a pick.
     */
    private var audioPath: String? = null

    private var fileRecognizer: QCloudFileRecognizer? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var playButton: Button? = null
    private var firstFilePath: String? = null
    private var videoPath: String? = null
    private var srtPath: String? = null
    private var audioExtractor: AudioExtractor? = null
    private var statistics: Statistics? = null
    private lateinit var txtEdit: EditText
    private var txtPath: String? = null
    /**
     * Duration of the current audio in ms, from getAudioDurationMs; 0 when the file could not be
     * prepared.
     */
    private var audioDurationMs = 0L
    /**
     * Running SRT cue number, reset to 1 at the start of each parse and increased once per emitted
     * block.
     */
    private var subtitleIndex = 0
    /**
     * Coin cost of one recognition: one per full 120000 ms plus one. For example, 250000 ms gives
     * 2 + 1 = 3, an exact 240000 ms also gives 3, and a zero duration gives 1.
     */
    private var requiredCoins = 0
    private var burnDialog: AlertDialog? = null
    private var rootView: View? = null
    private var subtitleBlock: String? = null
    private var recognizedText: String? = null
    private var credentialStream: InputStream? = null
    private var downloadStream: InputStream? = null
    /**
     * Video duration in ms, taken when the player is prepared; it is the denominator of the
     * percentage in updateLoadingText.
     */
    private var totalDurationMs = 0
    /**
     * BURNING while the FFmpeg extraction runs and IDLE otherwise; updateLoadingText writes
     * progress only in the BURNING state.
     */
    private var state: State? = null
    private var loadingView: RotateLoading? = null
    /**
     * Files returned by the last picker result. The list is cleared and refilled on each result
     * and scanned by the pick buttons to preselect an earlier choice.
     */
    private val mediaFiles = ArrayList<MediaFile>()
    private var savedSrtText: String? = ""
    private var savedAsrText: String? = ""
    private var googleSignInClient: GoogleSignInClient? = null
    private lateinit var signInButton: SignInButton
    private lateinit var signOutButton: Button
    private var progressDialog: ProgressDialog? = null
    private var userRef: DatabaseReference? = null
    private var firebaseDatabase: FirebaseDatabase? = null
    private var userExists = false
    private var loginFlag: Boolean? = false
    private var userId: String? = null

    private var timestamp: String? = null

    private var currentLine: String? = null

    private var mediaType: String = "video"

    private var interstitialAd: AdManagerInterstitialAd? = null
    /**
     * True while an interstitial load started from showInterstitialAd or its callbacks is pending,
     * so no second load starts; both load callbacks reset it.
     */
    private var adLoading = false


    /**
     * Reused by both parsers: cleared at the start of each parse, then filled with SRT blocks, or
     * with the running plain text in txtBuilder.
     */
    private val srtBuilder = StringBuilder()

    private val txtBuilder = StringBuilder()

    /**
     * SharedPreferences file holding the last SRT text, recognised text, spinner position and
     * language code across sessions.
     */
    private val prefsName = "subtitle"

    companion object {

        /**
         * True only when the whole string is one or more ASCII letters or digits. So "clip1"
         * passes, while "my clip", "clip_1" and "" fail, which keeps typed output file names free
         * of spaces and path separators.
         */
        fun matchesAlphanumeric(str: String): Boolean {
            val p: Pattern =  Pattern.compile("^[a-zA-Z0-9]+\$");
            return p.matcher(str).matches();
        }

        /**
         * Request codes that tell onActivityResult which picker or sign-in flow returned.
         */
        const val VIDEO_REQUEST_CODE = 1000
        const val AUDIO_REQUEST_CODE = 2000
        const val APP_NAME = "add_subtitle"
        const val SIGN_IN_REQUEST_CODE = 9001
        private const val TAG = "auto-subtitle"
        /**
         * Scratch buffer of formatSrtTime, held in the companion so one buffer serves every
         * instance; it is emptied at the start of each call.
         */
        private val durationBuilder = StringBuilder()
        /**
         * Requested with code 3000 from onViewCreated; onRequestPermissionsResult finishes the
         * activity when the grant flag ends up false.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }


    /**
     * Phase of the FFmpeg work, read by updateLoadingText.
     */
    enum class State {
        IDLE, CREATING, BURNING
    }

    /**
     * Handles three independent results: a picked video starts audio extraction, a picked audio
     * file is used as is, and a Google sign-in result is exchanged for a Firebase login. Each
     * check is a separate if, so only the matching request code does work.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The picker result replaces the previous selection, and only its first file is used.
            mediaFiles.clear()

            // The picker returns its selection under "MEDIA_FILES"; the !! throws if that extra is
            // absent.
            mediaFiles.addAll(data.getParcelableArrayListExtra("MEDIA_FILES")!!)
            if (mediaFiles.isNotEmpty()) {
                //获取视频路径
                val result = mediaFiles.get(0)
                firstFilePath = result.path
                firstFilePathText.text = getString(R.string.path, firstFilePath)
                videoPath = firstFilePath
                // Registering here makes surfaceCreated build a MediaPlayer for videoPath once the
                // surface exists; releasePlayer removes this callback again in onStop.
                surfaceHolder?.addCallback(this)

                // 获取当前时间

                // 获取当前系统时间
                val timeStamp = System.currentTimeMillis()
                // 格式化时间
                val sdf = SimpleDateFormat("HHmmss", Locale.CHINA)
                // The HHmmss stamp names the output: 14:05:09 gives audio140509.mp3. A pick at the
                // same clock time on another day reuses that name, and the -y flag overwrites the
                // file.
                timestamp = sdf.format(Date(timeStamp))

                // 创建存储音频的文件夹
                val audioFolderPath = requireActivity().getExternalFilesDir(null)!!.absolutePath + File.separator + "audios"
                // mkdirs creates the audios folder and any missing parents under the external
                // files directory before FFmpeg writes into it.
                val f = File(audioFolderPath)
                if (!f.exists()){
                    f.mkdirs()
                }

                audioPath = "${audioFolderPath}${File.separator}audio${timestamp}.mp3"

                // audioPath was just assigned, so in practice this stops only on an empty picked
                // path.
                if (TextUtils.isEmpty(firstFilePath) || TextUtils.isEmpty(audioPath)) {
                    return
                }

                // The command is assembled as one space-separated string, so a path containing a
                // space is refused with a toast instead of being run.
                if (containsSpace(firstFilePath!!)){
                    Toast.makeText(activity,getString(R.string.contain_blank),Toast.LENGTH_LONG).show()
                }else{
                    try {
                        // FFmpeg arguments: -y overwrites an existing output, -i names the input
                        // and -vn drops the video stream; the .mp3 extension of audioPath selects
                        // the output format.
                        val cmd = String.format(
                            "-y -i %s -vn %s",
                            firstFilePath,
                            audioPath
                        )
                        // Clears the previous run's statistics so the progress text reflects only
                        // this extraction.
                        resetFfmpegState()
                        Log.d(
                            TAG,
                            String.format("FFmpeg process started with arguments\n'%s'", cmd)
                        )
                        // Set before starting so that statistics callbacks arriving during the run
                        // update the progress text.
                        state = State.BURNING
                        //Execute ffmpeg command
                        MainActivity.executeCommand({ returnCode: Int, output: String? ->
                            Log.d(
                                TAG,
                                String.format("FFmpeg process exited with rc %d", returnCode)
                            )
                            state = State.IDLE
                            resetUi()
                            // The result handling touches views, so it is queued through
                            // enqueueUiAction; the lambda ends with null as its result.
                            MainActivity.enqueueUiAction {
                                when (returnCode) {
                                    Config.RETURN_CODE_SUCCESS -> {
                                        finalPathText.text = audioPath
                                        // Hands the extracted file to audioExtractor with this
                                        // fragment as listener; its onFilesExtracted callback does
                                        // nothing here.
                                        audioExtractor!!.process(audioPath, "audio/mp3", this)
                                        // Duration and cost are computed from the extracted MP3
                                        // rather than the video. The ASR button is re-enabled only
                                        // on this success path, since the video pick button
                                        // disabled it.
                                        audioDurationMs = getAudioDurationMs(audioPath)
                                        requiredCoins = audioDurationMs.toInt() / 120000 + 1

                                        asrButton.isEnabled = true

                                    }
                                    Config.RETURN_CODE_CANCEL -> {
                                        ToastUtils.showToast(
                                            activity,
                                            getString(R.string.extract_cancelled)
                                        )
                                        Log.d(
                                            TAG,
                                            "extract MP3 operation cancelled"
                                        )
                                    }
                                    else -> {
                                        ToastUtils.showToast(
                                            activity,
                                            getString(R.string.extract_failed)
                                        )
                                        Log.d(
                                            TAG,
                                            String.format(
                                                "extract MP3 failed with rc=%d",
                                                returnCode
                                            )
                                        )
                                    }
                                }
                                null
                            }
                        }, cmd)
                    } catch (e: Exception) {
                        Log.e(TAG, "extract MP3 failed", e)
                        ToastUtils.showToast(
                            activity,
                            getString(R.string.extract_failed)
                        )
                    }
                }





            }
        }

        // Audio pick: the chosen file itself becomes audioPath with no extraction, and this branch
        // leaves the ASR button state unchanged.
        if (requestCode == AUDIO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            mediaFiles.clear()

            mediaFiles.addAll(data.getParcelableArrayListExtra("MEDIA_FILES")!!)
            if (mediaFiles.isNotEmpty()) {
                //获取音频路径
                val result = mediaFiles.get(0)
                firstFilePath = result.path
                firstFilePathText.text = getString(R.string.path, firstFilePath)
                // A file the MediaPlayer cannot prepare yields 0 ms, which still costs 1 coin by
                // the formula below.
                audioDurationMs = getAudioDurationMs(firstFilePath)
                audioPath = firstFilePath
                requiredCoins = audioDurationMs.toInt() / 120000 + 1



            }
        }

        // There is no resultCode check here: getResult throws ApiException for a cancelled or
        // failed sign-in, and that exception is only logged.
        if (requestCode == SIGN_IN_REQUEST_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e)
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created on each attach with the host activity and released in onDestroy.
        audioExtractor = AudioExtractor(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout is cached in rootView, so a later onCreateView returns the same view
        // tree instead of inflating again.
        if (rootView == null) rootView = inflater.inflate(R.layout.tencent_asr, container, false)
        return rootView

    }

    override fun onDestroy() {
        super.onDestroy()
        audioExtractor?.release()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        seekProgress = progress
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the 3000 request sent from onViewCreated updates the flag. For any other code the
        // earlier value is kept, and a false value finishes the host activity.
        if (requestCode == 3000) {
            permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        if (!permissionGranted) {
            requireActivity().finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume resets the seek bar and shows the play icon. If a user is signed in, it also
        // starts the background credential download and attaches a coin listener for the current
        // uid.
        seekBarRef!!.progress = 0
        playButton!!.setBackgroundResource(R.drawable.play)

        if (firebaseAuth!!.currentUser != null) {
            startCredentialDownload()

            userId = firebaseAuth!!.currentUser!!.uid
            observeUserCoins()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mediaPlayer != null) {
            // Stored under "media" and read back into savedPosition in onViewCreated.
            outState.putInt("media", mediaPlayer!!.currentPosition)
        }
    }

    override fun onStart() {
        super.onStart()
        // updateSignInUi dismisses progressDialog, so this relies on onViewCreated having created
        // the dialog and FirebaseAuth first.
        updateSignInUi(firebaseAuth!!.currentUser)
    }

    override fun onStop() {
        super.onStop()
        // Persists both edit fields under "srtText" and "asrText", which onViewCreated restores,
        // before the player is released.
        preferences?.edit()?.putString("srtText", subtitleEdit.text.toString())?.putString("asrText", txtEdit.text.toString())?.apply()
        // Also unregisters the surface callback, so after a stop a video plays again only once a
        // new pick registers the callback.
        releasePlayer()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (mediaPlayer != null) {
            // Seeking happens once, when the drag ends, rather than on every progress change.
            mediaPlayer!!.seekTo(seekProgress)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (getView() != null){
            asrButton = requireView().findViewById(R.id.asrButton)
            // Starts one recognition, which needs an audio path, a signed-in user and coins >=
            // requiredCoins. The cost is written to the database first: with 5 coins and a cost of
            // 3, "2" is stored, and the database listener then updates coins.
            asrButton.setOnClickListener {
                try {
                    if (audioPath != null) {
                        if (firebaseAuth!!.currentUser != null) {

                            if (requiredCoins <= coins) {
                                // recognizeResult re-enables the button on both its error and
                                // success paths.
                                asrButton.isEnabled = false
                                updateCoins((coins - requiredCoins).toString())
                                // Starts the spinner and clears both fields; the parsers or the
                                // error path of recognizeResult stop the spinner.
                                setLoading(true)
                                subtitleEdit.setText("")
                                txtEdit.setText("")
                                var inputStream: FileInputStream? = null
                                try {
                                    inputStream = FileInputStream(File(audioPath!!))

                                    // The whole file is read into one array sized by available()
                                    // and sent as in-memory data, not as a URL.
                                    val data = ByteArray(inputStream.available())
                                    inputStream.read(data)

                                    val params: QCloudFileRecognitionParams = QCloudFileRecognitionParams.defaultRequestParams()
                                    params.data = data
                                    params.sourceType = QCloudSourceType.QCloudSourceTypeData
                                    params.engineModelType = languageCode
                                    params.filterDirty = 0
                                    params.filterModal = 0
                                    params.filterPunc = 0
                                    params.convertNumMode = 1

                                    // The request is asynchronous; its outcome arrives in
                                    // recognizeResult through the callback set in onViewCreated.
                                    fileRecognizer!!.recognize(params)

                                } catch (ioe: IOException) {
                                    ioe.printStackTrace()

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    println("exception msg" + e.message)

                                } finally {
                                    try {
                                        inputStream?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                                Toast.makeText(
                                    activity,
                                    R.string.identifying,
                                    Toast.LENGTH_LONG
                                ).show()

                            } else {
                                Toast.makeText(
                                    activity,
                                    "Time is insufficient, please buy first.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            Toast.makeText(
                                activity,
                                getString(R.string.login_first), Toast.LENGTH_SHORT
                            ).show()
                        }
                    }


                } catch (e: Exception) {
                    throw e
                }
            }


            loadingView = requireView().findViewById(R.id.rotateloading2)
            mp4Button = requireView().findViewById(R.id.mp4_button)
            mp3Button = requireView().findViewById(R.id.mp3_button)
            firstFilePathText = requireView().findViewById(R.id.first_file_path)
            finalSubtitleButton = requireView().findViewById(R.id.final_subtitle)
            exportSubtitleButton = requireView().findViewById(R.id.export_subtitle)
            subtitleEdit = requireView().findViewById(R.id.subtitle_edit_text)
            fileNameEdit = requireView().findViewById(R.id.nameEdit)
            finalPathText = requireView().findViewById(R.id.final_path)
            languageSpinner = requireView().findViewById(R.id.spinner)
            surfaceView = requireView().findViewById(R.id.surfaceView)
            displayNameText = requireView().findViewById(R.id.displayName)
            profileImage = requireView().findViewById(R.id.profilePic)
            surfaceHolder = surfaceView!!.holder
            surfaceView!!.keepScreenOn = true
            playButton = requireView().findViewById(R.id.button2)
            startTimeText = requireView().findViewById(R.id.starttime)
            endTimeText = requireView().findViewById(R.id.endtime)
            seekBarRef = requireView().findViewById(R.id.seekBar)
            seekBarRef!!.setOnSeekBarChangeListener(this)

            // Uses request code 3000, which onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(requireActivity(), REQUIRED_PERMISSIONS, 3000)

            txtEdit = requireView().findViewById(R.id.recognize_text)

            signInButton = requireView().findViewById(R.id.sign_in_button)
            signOutButton = requireView().findViewById(R.id.sign_out_button)

            progressDialog = ProgressDialog(activity)


            // Configure Google Sign In
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            // The ID token requested with the web client id is what firebaseAuthWithGoogle turns
            // into a Firebase credential.
            googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)

            // Initialize Firebase Auth
            firebaseAuth = FirebaseAuth.getInstance()

            // Initialize Firebase Storage, create a storage reference from our app
            firebaseStorage = FirebaseStorage.getInstance()
            storageRef = FirebaseStorage.getInstance().reference

            firebaseDatabase = FirebaseDatabase.getInstance()
            // Root of the per-user records; observeUserCoins and updateCoins address users/<uid>
            // below it.
            userRef = firebaseDatabase!!.getReference("users")

            // A user still signed in from an earlier session gets the coin listener immediately.
            if (firebaseAuth!!.currentUser != null) {
                // save uid for app user
                userId = firebaseAuth!!.currentUser!!.uid
                observeUserCoins()
            }

            // Preloads an interstitial so that showInterstitialAd after a parse can show one at
            // once.
            loadInterstitialAd()
            // 登录按钮监听器
            signInButton.setOnClickListener { startGoogleSignIn() }
            // 登出按钮监听器
            signOutButton.setOnClickListener { signOutUser() }

            if (savedInstanceState != null) {
                savedPosition = savedInstanceState.getInt("media")
            }
            // Tapping the video toggles play and pause exactly as the play button does; both do
            // nothing before a player exists.
            surfaceView!!.setOnClickListener {
                if (mediaPlayer == null) {
                    return@setOnClickListener
                }
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    playButton!!.setBackgroundResource(R.drawable.play)
                } else {
                    // resizeSurface reads the video size from the player, so it runs only while a
                    // player exists.
                    resizeSurface()
                    mediaPlayer!!.start()
                    playButton!!.setBackgroundResource(R.drawable.pause)
                }
            }

            //设置loading动画颜色
            loadingView!!.setLoadingColor(Color.parseColor("#FF79CD6E"))


            // Created only when absent, so a recreated view keeps the same recognizer and its
            // callback to this fragment.
            if (fileRecognizer == null) {
                fileRecognizer =
                    QCloudFileRecognizer("YOUR_APP_ID", "YOUR_SECRET_ID", "YOUR_SECRET_KEY")
                fileRecognizer!!.setCallback(this)
            }
            outputDir = requireActivity().getExternalFilesDir(null)!!.absolutePath


            // Restores the texts saved in onStop so that edits survive leaving the screen.
            preferences = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)

            savedSrtText = preferences!!.getString("srtText", "")
            savedAsrText = preferences!!.getString("asrText", "")

            subtitleEdit.setText(savedSrtText)
            txtEdit.setText(savedAsrText)

            // Create an ArrayAdapter using the string array and a default spinner layout
            val adapter = ArrayAdapter.createFromResource(
                    requireActivity(), R.array.language_support,
                    R.layout.spinner_item
            )
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

            // Position and code are stored together by the spinner listener; the code falls back
            // to "16k_en" when none is stored yet.
            val languagePos = preferences!!.getInt("languagePos", 0)

            languageCode = preferences!!.getString("languagecode", "16k_en")!!


            // Apply the adapter to the spinner
            languageSpinner!!.adapter = adapter
            languageSpinner!!.setSelection(languagePos, true)
            languageSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The code is taken by position from language_code, so that array must list
                    // its entries in the same order as language_support shown in the spinner.
                    languageCode =  activity!!.resources.getStringArray(R.array.language_code)[position]
                    preferencesEditor = preferences!!.edit()
                    preferencesEditor!!.putInt("languagePos",  position)
                    preferencesEditor!!.putString("languagecode",  languageCode)
                    preferencesEditor!!.apply()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }



            // Opens the picker for videos only. The ASR button is disabled until the new video's
            // audio extraction succeeds.
            mp4Button.setOnClickListener {

                if (firebaseAuth!!.currentUser != null){

                    FileUtils.prepareDirectory(outputDir)
                    asrButton.isEnabled = false
                    val intent = Intent(activity, FilePickerActivity::class.java)
                    var path:MediaFile? = null

                    // Preselects the last entry of the previous selection whose mediaType is 3.
                    // With an empty list the range 0..-1 is empty, and nothing is preselected.
                    for(i in 0..mediaFiles.size- 1)
                        if (mediaFiles[i].mediaType == 3){
                            path = mediaFiles[i]
                        }


                    intent.putExtra(
                        "CONFIGS",
                        Configurations.Builder()
                            .v(true)
                            .setSelectedMediaFile(path)
                            .A(true)
                            .setShowImages(false)
                            .setShowVideos(true)
                            .setShowAudios(false)
                            .B(true)
                            .build()
                    )
                    startActivityForResult(
                        intent,
                        VIDEO_REQUEST_CODE
                    )
                }else{
                    Toast.makeText(activity, getString(R.string.login_first),Toast.LENGTH_SHORT).show()
                }


            }
            playButton!!.setOnClickListener {
                if (mediaPlayer == null) {
                    return@setOnClickListener
                }
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    playButton!!.setBackgroundResource(R.drawable.play)
                } else {
                    resizeSurface()
                    mediaPlayer!!.start()
                    playButton!!.setBackgroundResource(R.drawable.pause)
                }
            }
            // Same picker flow for audio files only, preselecting the last previous entry whose
            // mediaType is 2; the ASR button is not disabled here.
            mp3Button.setOnClickListener {

                if (firebaseAuth!!.currentUser != null){
                    FileUtils.prepareDirectory(outputDir)
                    val intent = Intent(activity, FilePickerActivity::class.java)
                    var path:MediaFile? = null

                    for(i in 0..mediaFiles.size- 1)
                        if (mediaFiles[i].mediaType == 2){
                            path = mediaFiles[i]
                        }

                    intent.putExtra(
                        "CONFIGS",
                        Configurations.Builder()
                            .v(true)
                            .setSelectedMediaFile(path)
                            .A(true)
                            .setShowImages(false)
                            .setShowVideos(false)
                            .setShowAudios(true)
                            .B(true)
                            .build()
                    )

                    startActivityForResult(intent, AUDIO_REQUEST_CODE)

                }else{
                    Toast.makeText(activity, getString(R.string.login_first),Toast.LENGTH_SHORT).show()
                }

            }


            // Saves the edited SRT text as <name>.srt in outputDir, so the name "clip1" gives
            // <outputDir>/clip1.srt. The old file is deleted first because saveTextToFile appends.
            finalSubtitleButton.setOnClickListener {


                if (subtitleEdit.text.toString() != "" && matchesAlphanumeric(fileNameEdit!!.text.toString())){
                    srtPath = "${outputDir}${File.separator}${fileNameEdit!!.text}.srt"
                    val f1 = File(srtPath!!)
                    if (f1.exists()){
                        f1.delete()
                    }

                    saveTextToFile(subtitleEdit.text.toString(),srtPath!!)

                        Toast.makeText(
                            activity,
                            getString(R.string.save_srt),
                            Toast.LENGTH_LONG
                        ).show()

                }

            }

            // Shares an existing <name>.srt and writes nothing itself, so the file must already
            // exist from the save button or from an automatic save after parsing.
            exportSubtitleButton.setOnClickListener {


                if (subtitleEdit.text.toString() != "" && matchesAlphanumeric(fileNameEdit!!.text.toString())){
                    srtPath = "${outputDir}${File.separator}${fileNameEdit!!.text}.srt"
                    val f1 = File(srtPath!!)
                    if (f1.exists()){
                        shareSubtitleFile(this.requireContext(), srtPath)
                    }

                }

            }
        }

        // Set even when no view was found, so the FFmpeg state starts idle.
        state = State.IDLE

    }

    /**
     * Shares the file through a FileProvider content URI, with read permission granted to the
     * receiver; the authority is the package name plus ".fileprovider". An empty or null path
     * returns without doing anything.
     */
    fun shareSubtitleFile(context: Context, path: String?) {
        if (TextUtils.isEmpty(path)) {
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path!!))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, "subtitle/srt")
        intent.type = "*/*"
        context.startActivity(Intent.createChooser(intent, "Share SRT subtitle"))
    }

    /**
     * Checks for the ASCII space character only; other whitespace passes.
     */
    private fun containsSpace(s: String?): Boolean {
        return s!!.indexOf(" ") != -1
    }

    /**
     * Called by the recognizer when a request finishes. On an exception it logs, stops the spinner
     * and re-enables the button. Otherwise the raw result is appended to the SRT field and then
     * replaced by the parser output.
     */
    override fun recognizeResult(
        recognizer: QCloudFileRecognizer?,
        requestId: Long,
        result: String?,
        code: Int,
        e: Exception?
    ) {
        if (e != null) {
            Log.e("recognizeResult", "result: $result"+"exception msg" + e + e.localizedMessage)
            setLoading(false)
            asrButton.isEnabled = true

            return

        }
        Log.e("recognizeResult", "result: $result")

        recognizedText = result

        asrButton.isEnabled = true

        // The raw text is shown first; either parser clears the field at its start and fills it
        // with SRT blocks when it finishes.
        subtitleEdit.append("$recognizedText\n")

        if (recognizedText != null){

            // An exact match on "16k_en" selects splitting on ASCII ',' with '.' as a sentence
            // end; any other code uses the full-width '，' and '。'.
            if (languageCode == "16k_en") {
                parseEnglishTranscript(recognizedText as String)
            }else{
                parseChineseTranscript(recognizedText as String)
            }


        }


    }

    /**
     * Each time the tab becomes visible, the FFmpeg log and statistics callbacks are registered.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            onSubtitleTabActivated()

        }
    }


    override fun onFilesExtracted(files: Array<String?>?) {

    }

    /**
     * A new player is created for every surface and drawn on the stored surfaceHolder. prepare()
     * is synchronous, and an IOException from the data source or from prepare is only logged.
     */
    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDisplay(this.surfaceHolder)
        mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        try {
            mediaPlayer!!.setDataSource(videoPath)
            mediaPlayer!!.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // When prepared, the surface is sized to the video, playback starts at savedPosition and
        // the poller thread starts. The seek bar max and the end label take the duration, so
        // 125000 ms shows "02:05".
        mediaPlayer!!.setOnPreparedListener {
            resizeSurface()
            playButton!!.setBackgroundResource(R.drawable.pause)
            totalDurationMs = mediaPlayer!!.duration
            mediaPlayer!!.start()
            mediaPlayer!!.seekTo(savedPosition)
            progressThread = ProgressPoller()
            progressThread!!.start()
            seekBarRef!!.max = mediaPlayer!!.duration
            endTimeText!!.text = String.format(
                    "%02d",
                    mediaPlayer!!.duration / 1000 / 60
                ) + ":" + String.format("%02d", mediaPlayer!!.duration / 1000 % 60)
        }
        // At the end of playback only the icon changes back; the poller keeps running until the
        // player is released.
        mediaPlayer!!.setOnCompletionListener { playButton!!.setBackgroundResource(R.drawable.play) }
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // Interrupting wakes the poller from its sleep, and it exits once mediaPlayer is null
        // after the release below.
        progressThread?.interrupt()
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    private fun releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        // Removing the callback stops surfaceCreated from building a new player until another
        // video pick registers it again.
        if (surfaceView != null) {
            surfaceHolder?.removeCallback(this)
        }
    }

    /**
     * 实时更新播放情况的子线程类
     */
    private inner class ProgressPoller : Thread() {
        /**
         * Polls about every 100 ms while a player exists and posts the position update to the seek
         * bar's UI thread. The posted block checks mediaPlayer again because the player may be
         * released between posting and running.
         */
        override fun run() {
            while (mediaPlayer != null) {
                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                seekBarRef!!.post {
                    if (mediaPlayer != null) {
                        seekBarRef!!.progress = mediaPlayer!!.currentPosition
                        updateStartTime(mediaPlayer!!.currentPosition)
                    }
                }
            }
        }
    }

    // Shows the current playback position as mm:ss
    private fun updateStartTime(position: Int) {
        // Integer division drops the milliseconds, so 83500 ms becomes 83 s and shows "01:23".
        val totalSeconds = position / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        startTimeText!!.text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
    }

    /**
     * Counts occurrences of c but returns -1, not 0, when there are none; the parsers use -1 to
     * detect the no-comma case. For example, countChar("a,b,c", ',') is 2.
     */
    private fun countChar(str: String, c: Char): Int {
        val length = str.length
        var count = 0
        var i = 0
        if (length > 0) {
            do {
                if (str[i++] == c) {
                    count++
                }
            } while (i < length)
        }

        if (count == 0) return -1
        return count

    }

    /**
     * Thin wrappers over indexOfNth; like it, each returns the position just after the nth match,
     * not the match itself.
     */
    private fun indexOfNthOpenBracket(str: String, nth: Int): Int {

        return indexOfNth(str, nth, '[')
    }

    private fun indexOfNthCloseBracket(str: String, nth: Int): Int {

        return indexOfNth(str, nth, ']')
    }

    private fun indexOfNthFullWidthComma(str: String, nth: Int): Int {

        return indexOfNth(str, nth, '，')
    }

    private fun indexOfNthColon(str: String, nth: Int): Int {

        return indexOfNth(str, nth, ':')
    }

    private fun indexOfNthComma(str: String, nth: Int): Int {

        return indexOfNth(str, nth, ',')
    }

    private fun indexOfNthDot(str: String, nth: Int): Int {

        return indexOfNth(str, nth, '.')
    }

    /**
     * Returns the zero-based index of the nth occurrence plus one, which is the index just after
     * it, or -1 when there are fewer than nth. For "0:3.200" with ':' and nth 1 it returns 2.
     * Callers pass nth of 1 or more.
     */
    private fun indexOfNth(str: String, nth: Int, char: Char): Int {
        var count = 0
        val arr = str.toCharArray()
        for (i in arr.indices) {
            if (arr[i] == char) {
                count++
            }
            if (count == nth) {
                return i + 1
            }
        }
        return -1
    }

    /**
     * Prepares a throwaway MediaPlayer only to read the duration, then releases it; a null, empty
     * or unpreparable path gives 0.
     */
    private fun getAudioDurationMs(audioPath: String?): Long {
        var duration: Long = 0
        if (audioPath != null && audioPath.isNotEmpty()){
            val videoMediaPlayer = MediaPlayer()
            try {
                videoMediaPlayer.setDataSource(audioPath)
                videoMediaPlayer.prepare()
                duration = videoMediaPlayer.duration.toLong()
                videoMediaPlayer.stop()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            videoMediaPlayer.reset()
            videoMediaPlayer.release()
        }

        return duration
    }

    /**
     * Converts ms to SRT hh:mm:ss,mmm, so 3200 gives "00:00:03,200". Whole days are removed before
     * the hours are computed, so hours stay below 24. withShortHour omits the hour field when it
     * is zero; the parsers pass false.
     */
    private fun formatSrtTime(time: Long, withShortHour: Boolean): String {
        // convert milliseconds to srt time format
        durationBuilder.delete(0, durationBuilder.length)
        val days = time / 86400000
        var remainder = time - days * 86400000
        val hour = remainder / 3600000

        remainder -= hour * 3600000
        val minute = remainder / 60000
        remainder -= minute * 60000
        val second = remainder / 1000
        remainder -= second * 1000
        var sHour = hour.toString()
        var sMinute = minute.toString()
        var sSecond = second.toString()
        var sMillisecond: String

        sMillisecond = remainder.toString()

        if (hour < 10) {
            sHour = "0$sHour"
        }
        if (minute < 10) {
            sMinute = "0$sMinute"
        }
        if (second < 10) {
            sSecond = "0$sSecond"
        }
        // These two checks pad the millisecond part to three digits: 45 becomes "045" and 5
        // becomes "005".
        if (remainder < 100) {
            sMillisecond = "0$sMillisecond"
        }
        if (remainder < 10) {
            sMillisecond = "0$sMillisecond"
        }
        if (withShortHour) {
            if (hour > 0) {
                durationBuilder.append(sHour).append(":")
            }
        } else {
            durationBuilder.append(sHour).append(":")
        }

        durationBuilder.append(sMinute).append(":").append(sSecond).append(",").append(sMillisecond)
        return durationBuilder.toString()
    }


    /**
     * Sets the surface size from the video's aspect ratio. Portrait video gets a height of 1500 px
     * and a proportional width; landscape or square video gets a width of 1080 px, so a 1920x1080
     * video gets 1080x607.
     */
    private fun resizeSurface() {
        val lp = surfaceView!!.layoutParams
        val videoWidth = mediaPlayer!!.videoWidth
        val videoHeight = mediaPlayer!!.videoHeight
        val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
        if (videoHeight > videoWidth) {
            lp.height = 1500
            lp.width = (lp.height * videoProportion).toInt()
        } else {
            lp.width = 1080
            lp.height = (lp.width * (videoHeight.toFloat() / videoWidth.toFloat())).toInt()
        }
        surfaceView!!.layoutParams = lp
    }

    /**
     * Rebuilds the recognizer transcript as SRT and text, splitting on full-width punctuation.
     * Each cue is "[m:s.mmm,m:s.mmm]" followed by its sentence, and a sentence containing '，' is
     * split there, with the cue's time span shared out by character position. Any exception from
     * input not in this shape is caught below, where it is logged and the spinner stopped.
     */
    private fun parseChineseTranscript(transcript: String) {
        try {
            //实时显示文本框
            subtitleEdit.setText("")
            txtEdit.setText("")
            srtBuilder.delete(0, srtBuilder.length)
            txtBuilder.delete(0, txtBuilder.length)

            // There is one cue per '['. A transcript without '[' makes m equal -1, so the array
            // allocation throws and the catch block leaves both fields empty.
            val m = countChar(transcript, '[')
            val currentSentenceArray = arrayOfNulls<String>(m)
            val startTimeArray = IntArray(m)
            val endTimeArray = IntArray(m)
            // For each cue, startTimeArray holds the index just after '[' and endTimeArray the
            // index just after ']'.
            for (i in 0 until m) {
                startTimeArray[i] = indexOfNthOpenBracket(transcript, i + 1)
                endTimeArray[i] = indexOfNthCloseBracket(transcript, i + 1)
            }
            for (i in 0 until m - 1) {
                // The sentence starts two characters after ']' and stops before the single
                // character that precedes the next '['. The code therefore expects the layout "]",
                // two characters, the sentence, one character, then "[".
                currentSentenceArray[i] = transcript.substring(endTimeArray[i] + 2, startTimeArray[i + 1] - 2)

            }

            // The last sentence runs to the end of the transcript, so it keeps any trailing
            // characters such as a final newline.
            currentSentenceArray[m - 1] = transcript.substring(endTimeArray[m - 1] + 2)

            val currentTimeArray = arrayOfNulls<String>(m)

            for (i in 0 until m) {
                // Text strictly between the brackets, for example "0:3.200,0:5.840".
                currentTimeArray[i] = transcript.substring(startTimeArray[i], endTimeArray[i] - 1)
            }

            val startTimeMs = IntArray(m)
            val endTimeMs = IntArray(m)

            for (i in 0 until m) {
                // Minutes come from before the first ':', seconds from up to the first '.', and
                // milliseconds from the digits before ',', read as a whole number. So "0:3.200"
                // gives 3200 ms, and the fraction needs three digits because "3.2" would count as
                // 2 ms.
                val startTime =
                    Integer.parseInt(currentTimeArray[i]!!.substring(0, indexOfNthColon(currentTimeArray[i]!!, 1) - 1)) * 60000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthColon(currentTimeArray[i]!!, 1), indexOfNthDot(currentTimeArray[i]!!, 1) - 1)) * 1000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthDot(currentTimeArray[i]!!, 1), indexOfNthComma(currentTimeArray[i]!!, 1) - 1))

                startTimeMs[i] = startTime


                // The same fields after the comma give the end time, so "0:5.840" gives 5840 ms.
                val endTime =
                    Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthComma(currentTimeArray[i]!!, 1), indexOfNthColon(currentTimeArray[i]!!, 2) - 1)) * 60000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthColon(currentTimeArray[i]!!, 2), indexOfNthDot(currentTimeArray[i]!!, 2) - 1)) * 1000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthDot(currentTimeArray[i]!!, 2)))

                endTimeMs[i] = endTime
            }

            subtitleIndex = 1
            //把m个（时间，语音）分解成n个（时间，语音）
            for (i in 0 until m) {
                // n is the number of '，' in the sentence, or -1 when there is none; 0 cannot
                // occur.
                var n = countChar(currentSentenceArray[i]!!, '，')

                if (n > 0) {

                    // split keeps empty pieces, so n commas always give n + 1 pieces, matching the
                    // n + 1 time slots below.
                    val sentences = currentSentenceArray[i]!!.split("，").toTypedArray()
                    val sentenceLength = currentSentenceArray[i]!!.length

                    //计算每个语音在transcript的index

                    val character = IntArray(n)
                    for (j in 0 until n) {
                        // character[j] is the index just after the (j+1)th comma, so character[j]
                        // - 1 is the comma itself.
                        character[j] = indexOfNthFullWidthComma(currentSentenceArray[i]!!, j + 1)
                    }

                    // Times are interpolated by character position over the cue's span: a piece
                    // ends at its comma's share of the span, and the next piece begins two
                    // characters later. For "hello，world" (length 11) over 3200–5840 ms the step
                    // is 2640, so piece 0 ends at 3200 + 5*2640/11 = 4400, and piece 1 starts at
                    // 3200 + 7*2640/11 = 4880 and ends at 5840.
                    val singleStartTimeMs = IntArray(n + 1)
                    val singleEndTimeMs = IntArray(n + 1)

                    //计算currentSentenceArray其中一行（一个时间，一个句子）中每个逗号语句的起始和结束时间
                    val timeMsStep = endTimeMs[i] - startTimeMs[i]

                    //只有一个逗号的情况
                    if (n == 1) {
                        // With one comma this gives the same values as the general branch below,
                        // whose loop is then empty.
                        singleStartTimeMs[0] = startTimeMs[i]
                        singleEndTimeMs[0] =
                            singleStartTimeMs[0] + (character[0] - 1) * timeMsStep / sentenceLength
                        singleStartTimeMs[n] =
                            singleStartTimeMs[0] + (character[0] + 1) * timeMsStep / sentenceLength
                        singleEndTimeMs[n] = endTimeMs[i]
                    }

                    //多个逗号的情况
                    if (n >= 2) {
                        singleStartTimeMs[0] = startTimeMs[i]
                        singleEndTimeMs[0] =
                            singleStartTimeMs[0] + (character[0] - 1) * timeMsStep / sentenceLength
                        singleStartTimeMs[n] =
                            singleStartTimeMs[0] + (character[n - 1] + 1) * timeMsStep / sentenceLength
                        singleEndTimeMs[n] = endTimeMs[i]

                        // Middle pieces run from just after the previous comma to the next comma;
                        // integer division truncates each boundary.
                        for (k in 1 until n) {
                            singleStartTimeMs[k] =
                                singleStartTimeMs[0] + (character[k - 1] + 1) * timeMsStep / sentenceLength
                            singleEndTimeMs[k] = singleStartTimeMs[0] + (character[k] - 1) * timeMsStep / sentenceLength
                        }
                    }

                    // 逗号语句数量n变+1

                    for (k in 0..n) {
                        // One SRT block per piece, for example "1\n00:00:03,200 -->
                        // 00:00:04,400\nhello\n\n".
                        subtitleBlock = subtitleIndex.toString() + "\n" +
                                formatSrtTime((singleStartTimeMs[k]).toLong(),false) + " --> " +
                                formatSrtTime((singleEndTimeMs[k]).toLong(),false) + "\n" +
                                sentences[k] + "\n\n"


                        currentLine = sentences[k]

                        val indexOfTransfer = currentLine!!.length -1

                        // Checks the piece's last character, or the whole piece when it is empty.
                        // '，' is added only when the piece ends with none of newline, '。' or '，',
                        // so "hello" becomes "hello，" while "done。" and an empty piece are kept as
                        // they are.
                        when(currentLine!!.substring(maxOf(indexOfTransfer, 0))) {
                            "\n" -> txtBuilder.append(currentLine)
                            "。" -> txtBuilder.append(currentLine)
                            "，", "" -> txtBuilder.append(currentLine)
                            else -> txtBuilder.append(currentLine).append("，")

                        }


                        subtitleIndex += 1
                        srtBuilder.append(subtitleBlock)


                    }



                } else
                //只有一行，没有逗号
                    if (n == -1) {
                        // A cue without commas becomes one block spanning the cue's full time.
                        subtitleBlock = subtitleIndex.toString() + "\n" +
                                formatSrtTime(startTimeMs[i].toLong(),false) + " --> " +
                                formatSrtTime(endTimeMs[i].toLong(),false) + "\n" +
                                currentSentenceArray[i] + "\n\n"

                        currentLine = currentSentenceArray[i]

                        txtBuilder.append(currentLine)


                        subtitleIndex += 1
                        srtBuilder.append(subtitleBlock)

                    }


            }



            txtEdit.setText(txtBuilder.toString())
            subtitleEdit.setText(srtBuilder.toString())
            setLoading(false)
            // Low balances of 20 coins or fewer trigger an interstitial after each finished parse.
            if (coins <= 20) {
                showInterstitialAd()
            }

            // With a valid file name the results are also written as <name>.txt and <name>.srt;
            // both files are deleted first because saveTextToFile appends.
            if (fileNameEdit!!.text.toString() != "" && matchesAlphanumeric(fileNameEdit!!.text.toString())){
                srtPath = "${outputDir}${File.separator}${fileNameEdit!!.text}.srt"
                txtPath = "${outputDir}${File.separator}${fileNameEdit!!.text}.txt"
                val f1 = File(srtPath!!)
                val f2 = File(txtPath!!)

                if (f1.exists()){
                    f1.delete()
                }

                if (f2.exists()){
                    f2.delete()
                }

                saveTextToFile(txtBuilder.toString(),txtPath!!)
                saveTextToFile(srtBuilder.toString(),srtPath!!)

                Toast.makeText(
                    activity,
                    getString(R.string.save_srt),
                    Toast.LENGTH_SHORT
                ).show()

            }


        } catch (e: Exception) {
            e.printStackTrace()

            println("exception msg" + e.message)
            setLoading(false)

        }

    }

    /**
     * Same procedure as parseChineseTranscript, but it splits on ASCII ',' and treats '.' as a
     * sentence end; cue times are parsed identically.
     */
    private fun parseEnglishTranscript(transcript: String) {
        try {
            //实时显示文本框
            subtitleEdit.setText("")
            txtEdit.setText("")
            srtBuilder.delete(0, srtBuilder.length)
            txtBuilder.delete(0, txtBuilder.length)

            val m = countChar(transcript, '[')
            val currentSentenceArray = arrayOfNulls<String>(m)
            val startTimeArray = IntArray(m)
            val endTimeArray = IntArray(m)
            for (i in 0 until m) {
                startTimeArray[i] = indexOfNthOpenBracket(transcript, i + 1)
                endTimeArray[i] = indexOfNthCloseBracket(transcript, i + 1)
            }
            for (i in 0 until m - 1) {
                currentSentenceArray[i] = transcript.substring(endTimeArray[i] + 2, startTimeArray[i + 1] - 2)

            }

            currentSentenceArray[m - 1] = transcript.substring(endTimeArray[m - 1] + 2)

            val currentTimeArray = arrayOfNulls<String>(m)

            for (i in 0 until m) {
                currentTimeArray[i] = transcript.substring(startTimeArray[i], endTimeArray[i] - 1)
            }

            val startTimeMs = IntArray(m)
            val endTimeMs = IntArray(m)

            for (i in 0 until m) {
                val startTime =
                    Integer.parseInt(currentTimeArray[i]!!.substring(0, indexOfNthColon(currentTimeArray[i]!!, 1) - 1)) * 60000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthColon(currentTimeArray[i]!!, 1), indexOfNthDot(currentTimeArray[i]!!, 1) - 1)) * 1000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthDot(currentTimeArray[i]!!, 1), indexOfNthComma(currentTimeArray[i]!!, 1) - 1))

                startTimeMs[i] = startTime


                val endTime =
                    Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthComma(currentTimeArray[i]!!, 1), indexOfNthColon(currentTimeArray[i]!!, 2) - 1)) * 60000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthColon(currentTimeArray[i]!!, 2), indexOfNthDot(currentTimeArray[i]!!, 2) - 1)) * 1000 +
                            Integer.parseInt(currentTimeArray[i]!!.substring(indexOfNthDot(currentTimeArray[i]!!, 2)))

                endTimeMs[i] = endTime
            }

            subtitleIndex = 1
            //把m个（时间，语音）分解成n个（时间，语音）
            for (i in 0 until m) {
                // Because the split character is ',', a cue such as "yes, no" becomes the two
                // pieces "yes" and " no", with the leading space kept.
                var n = countChar(currentSentenceArray[i]!!, ',')

                if (n > 0) {

                    val sentences = currentSentenceArray[i]!!.split(",").toTypedArray()
                    val sentenceLength = currentSentenceArray[i]!!.length

                    //计算每个语音在transcript的index

                    val character = IntArray(n)
                    for (j in 0 until n) {
                        character[j] = indexOfNthComma(currentSentenceArray[i]!!, j + 1)
                    }

                    val singleStartTimeMs = IntArray(n + 1)
                    val singleEndTimeMs = IntArray(n + 1)

                    //计算currentSentenceArray其中一行（一个时间，一个句子）中每个逗号语句的起始和结束时间
                    val timeMsStep = endTimeMs[i] - startTimeMs[i]

                    //只有一个逗号的情况
                    if (n == 1) {
                        singleStartTimeMs[0] = startTimeMs[i]
                        singleEndTimeMs[0] =
                            singleStartTimeMs[0] + (character[0] - 1) * timeMsStep / sentenceLength
                        singleStartTimeMs[n] =
                            singleStartTimeMs[0] + (character[0] + 1) * timeMsStep / sentenceLength
                        singleEndTimeMs[n] = endTimeMs[i]
                    }

                    //多个逗号的情况
                    if (n >= 2) {
                        singleStartTimeMs[0] = startTimeMs[i]
                        singleEndTimeMs[0] =
                            singleStartTimeMs[0] + (character[0] - 1) * timeMsStep / sentenceLength
                        singleStartTimeMs[n] =
                            singleStartTimeMs[0] + (character[n - 1] + 1) * timeMsStep / sentenceLength
                        singleEndTimeMs[n] = endTimeMs[i]

                        for (k in 1 until n) {
                            singleStartTimeMs[k] =
                                singleStartTimeMs[0] + (character[k - 1] + 1) * timeMsStep / sentenceLength
                            singleEndTimeMs[k] = singleStartTimeMs[0] + (character[k] - 1) * timeMsStep / sentenceLength
                        }
                    }

                    // 逗号语句数量n变+1

                    for (k in 0..n) {
                        subtitleBlock = subtitleIndex.toString() + "\n" +
                                formatSrtTime((singleStartTimeMs[k]).toLong(),false) + " --> " +
                                formatSrtTime((singleEndTimeMs[k]).toLong(),false) + "\n" +
                                sentences[k] + "\n\n"


                        currentLine = sentences[k]

                        val indexOfTransfer = currentLine!!.length -1

                        // Adds ',' after a piece unless it already ends with a newline, '.' or
                        // ',', or is empty.
                        when(currentLine!!.substring(maxOf(indexOfTransfer, 0))) {
                            "\n" -> txtBuilder.append(currentLine)
                            "." -> txtBuilder.append(currentLine)
                            ",", "" -> txtBuilder.append(currentLine)
                            else -> txtBuilder.append(currentLine).append(",")

                        }


                        subtitleIndex += 1
                        srtBuilder.append(subtitleBlock)


                    }



                } else
                //只有一行，没有逗号
                    if (n == -1) {
                        subtitleBlock = subtitleIndex.toString() + "\n" +
                                formatSrtTime(startTimeMs[i].toLong(),false) + " --> " +
                                formatSrtTime(endTimeMs[i].toLong(),false) + "\n" +
                                currentSentenceArray[i] + "\n\n"

                        currentLine = currentSentenceArray[i]

                        txtBuilder.append(currentLine)


                        subtitleIndex += 1
                        srtBuilder.append(subtitleBlock)

                    }


            }



            txtEdit.setText(txtBuilder.toString())
            subtitleEdit.setText(srtBuilder.toString())
            setLoading(false)
            if (coins <= 20) {
                showInterstitialAd()
            }

            if (fileNameEdit!!.text.toString() != "" && matchesAlphanumeric(fileNameEdit!!.text.toString())){
                srtPath = "${outputDir}${File.separator}${fileNameEdit!!.text}.srt"
                txtPath = "${outputDir}${File.separator}${fileNameEdit!!.text}.txt"
                val f1 = File(srtPath!!)
                val f2 = File(txtPath!!)

                if (f1.exists()){
                    f1.delete()
                }

                if (f2.exists()){
                    f2.delete()
                }

                saveTextToFile(txtBuilder.toString(),txtPath!!)
                saveTextToFile(srtBuilder.toString(),srtPath!!)

                Toast.makeText(
                    activity,
                    getString(R.string.save_srt),
                    Toast.LENGTH_SHORT
                ).show()

            }


        } catch (e: Exception) {
            e.printStackTrace()

            println("exception msg" + e.message)
            setLoading(false)

        }

    }

    /**
     * Appends UTF-8 text to the file in append mode, so callers delete an existing file first to
     * avoid duplicated content. Empty content writes nothing and shows the edit_srt toast; an
     * IOException is logged and finalPathText stays unchanged.
     */
    private fun saveTextToFile(content: String, fileName: String) {
        if (content.isNotEmpty()) {
            try {
                val fos = FileOutputStream(fileName, true)
                OutputStreamWriter(fos, StandardCharsets.UTF_8).apply {
                    write(content)
                    flush()
                    close()
                }
                fos.close()

                finalPathText.text = fileName

            } catch (e: IOException) {
                e.printStackTrace()
                return
            }
        } else {
            Toast.makeText(activity, getString(R.string.edit_srt),Toast.LENGTH_SHORT).show()
            return
        }

    }

    /**
     * Starts or stops the rotating loading indicator shown during recognition.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            loadingView!!.start()
        } else {
            loadingView!!.stop()
        }
    }

    /**
     * Drops both the fragment's copy and the library's accumulated statistics before a new
     * command.
     */
    private fun resetFfmpegState() {
        statistics = null
        Config.resetStatistics()
    }

    private fun resetUi() {
    }

    private fun initLogging() {
        // Forwards each FFmpeg log line to Logcat under TAG.
        Config.enableLogCallback {  logEvent( it)}

    }

    private fun logEvent(logEvent: LogEvent) {
        val msg = logEvent.text
        Log.d(TAG, msg)
    }

    private fun setInterstitialAd(value: AdManagerInterstitialAd?) {

        interstitialAd = value
    }

    /**
     * Set only by the permission result for request code 3000, and false until then.
     */
    private var permissionGranted = false


    private fun onSubtitleTabActivated() {
        Log.i(TAG, "Subtitle Tab Activated")

        initLogging()
        registerTranscoderCallback()

    }

    private fun registerTranscoderCallback() {

        // Statistics arriving from FFmpeg are handed to the UI queue, where the latest value is
        // kept and the progress text refreshed.
        Config.enableStatisticsCallback { MainActivity.enqueueUiAction {

            statistics = it
            updateLoadingText()
            null
        } }

    }

    private fun startGoogleSignIn() {
        // The chosen account comes back in onActivityResult under SIGN_IN_REQUEST_CODE.
        val signInIntent = googleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE)
    }

    private fun startCredentialDownload() {
        // Runs on a plain thread because openDownloadStream blocks in Tasks.await, which must not
        // be called on the main thread.
        Thread { downloadCredentials() }.start()

    }

    /**
     * Opens a stream on a fixed object under the "speech" folder of Firebase Storage and keeps it
     * in credentialStream. Any failure, including a null stream reaching !!, is only logged.
     */
    private fun downloadCredentials() {
        try {
            // Create a reference with an initial file path and name
            val pathRef = FirebaseStorage.getInstance().reference.child("speech").child("sign-66e8d-818fbaadfaea.json")


            credentialStream = openDownloadStream(pathRef)!!


        } catch (e: Exception) {

            e.printStackTrace()


        }


    }

    /**
     * Exchanges the Google ID token for a Firebase credential. On success the sign-in UI,
     * credential download and coin listener are set up for the new uid; on failure a toast is
     * shown. The progress dialog is dismissed in both cases.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        showLoginProgress()
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.id!!)
        //on below line we are opening our credentials
        // to get our credentials from id token.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        //on below line we are calling sign in method
        // with firebase credential from google sign in account.
        firebaseAuth!!.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")
                    //get the current user details and update the ui using user details.
                    val user = firebaseAuth!!.currentUser
                    updateSignInUi(user)
                    startCredentialDownload()
                    if (firebaseAuth!!.currentUser != null) {
                        // save uid for app user
                        userId = firebaseAuth!!.currentUser!!.uid
                        observeUserCoins()
                    }

                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    Toast.makeText(activity, "Login Failed!",Toast.LENGTH_LONG).show()

                }
                dismissLoginProgress()
            }
    }

    /**
     * 查询用户是否存在Table中
     */
    private fun observeUserCoins() {
        // Attaches a persistent listener to users/<uid>, so coins follows every later database
        // change, including the deductions written by updateCoins. A missing record sets coins to
        // 0; a present record has its coins string parsed with Integer.parseInt.
        userRef!!.child(userId!!).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val user = snapshot.getValue(User::class.java)
                if (user == null) {
                    // 用户不存在
                    userExists = false
                    coins = 0
                } else {

                    userExists = true
                    val coin = user.coins
                    coins = Integer.parseInt(coin)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "Failed to read user", error.toException())
            }
        })
    }

    /**
     * 更新用户硬币数量
     */
    private fun updateCoins(coins: String?) {
        // Stores the balance as a string, matching the string field that observeUserCoins parses;
        // null or empty input writes nothing.
        if (!TextUtils.isEmpty(coins)) {

            userRef!!.child(userId!!).child("coins").setValue(coins)
        }
    }


    /**
     * Blocks until the Storage stream task completes and returns its stream, which is also kept in
     * downloadStream. Tasks.await throws ExecutionException when the task fails and
     * InterruptedException when the wait is interrupted.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    private fun openDownloadStream(
        mRef: StorageReference
    ): InputStream? {
        // Create task to obtain download stream

        downloadTask = mRef.stream
        // Wait for completion of task.
        val asyncStream = Tasks.await(downloadTask!!)

        downloadStream = asyncStream.stream
        return downloadStream
    }



    /**
     * Non-cancelable, so the dialog stays until sign-in finishes; it is dismissed by
     * dismissLoginProgress or updateSignInUi.
     */
    private fun showLoginProgress() {
        progressDialog!!.setMessage("Logging In, Please wait...")
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun dismissLoginProgress() {
        progressDialog!!.dismiss()
    }

    /**
     * Shows the name, picture and sign-out button for a user, or only the sign-in button for null;
     * the picture is loaded with Glide only when the account has a photo URL.
     */
    private fun updateSignInUi(user: FirebaseUser?) {
        dismissLoginProgress()
        if (user != null) {
            //set the displayName as user's name to text
            displayNameText.text = user.displayName
            displayNameText.visibility = View.VISIBLE
            //set the uri as profile pic to imageview.
            val profilePicUrl = user.photoUrl
            if (profilePicUrl != null) {
                Glide.with(this).load(profilePicUrl).into(profileImage)
            }
            profileImage.visibility = View.VISIBLE
            signInButton.visibility = View.GONE
            signOutButton.visibility = View.VISIBLE
        } else {
            //update ui when the user is not logged in.
            displayNameText.visibility = View.GONE
            profileImage.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
            signOutButton.visibility = View.GONE
        }
    }

    /**
     * Signs out of Firebase at once, then out of the Google client; the UI switches to the
     * signed-out state only when the Google sign-out completes.
     */
    private fun signOutUser() {

        firebaseAuth!!.signOut()
        //it will sign out the google user.
        googleSignInClient!!.signOut().addOnCompleteListener(requireActivity()) { task: Task<Void> -> onSignOutComplete(task) }

    }

    private fun onSignOutComplete(task: Task<*>) {
        //now we will update the sign out user.
        updateSignInUi(null)
    }

    /**
     * Requests an interstitial for the configured ad unit. Either callback clears adLoading, and a
     * failure stores null so that showInterstitialAd will try loading again.
     */
    private fun loadInterstitialAd() {


        val adRequest: AdManagerAdRequest = AdManagerAdRequest.Builder().build()

        AdManagerInterstitialAd.load(
            requireActivity(),
            getString(R.string.interstitial_ad_unit_id),
            adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(newAd: AdManagerInterstitialAd) {

                    Log.d(TAG, "Ad was loaded.")
                    setInterstitialAd(newAd)
                    adLoading = false
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {

                    Log.d(TAG, adError.message)
                    setInterstitialAd(null)

                    adLoading = false

                }
            })
    }

    /**
     * Shows a ready ad, with callbacks that drop the reference once it is dismissed or fails to
     * show. Without a ready ad it starts one load, unless a load is already pending.
     */
    private fun showInterstitialAd() {


        if (interstitialAd != null) {

            interstitialAd!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        setInterstitialAd(null)

                        Log.d(TAG, "Ad was dismissed.")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                        // Called when fullscreen content failed to show.
                        setInterstitialAd(null)

                        Log.d(TAG, "Ad failed to show.")
                    }


                    override fun onAdShowedFullScreenContent() {

                        // Called when fullscreen content is shown.
                        Log.d(TAG, "Ad showed fullscreen content.")
                        // This reload runs only if the reference is already null; while the ad is
                        // on screen the reference stays set until dismissal.
                        if (!adLoading && interstitialAd == null) {
                            adLoading = true
                            loadInterstitialAd()
                        }
                    }
                }

            interstitialAd?.show(requireActivity())


        } else {

            // No ad is ready, so a load starts now and a later parse can show one.
            if (!adLoading && interstitialAd == null) {
                adLoading = true
                loadInterstitialAd()
            }
        }
    }

    /**
     * Converts the latest statistics time into a whole percentage of totalDurationMs, rounded half
     * up, so 4500 of 9000 gives "50". It writes that into burnDialog's text only while state is
     * BURNING, and returns early when no statistics have arrived.
     */
    private fun updateLoadingText() {


            val progress = statistics?.time ?: return


            val percentage = BigDecimal(progress).multiply(BigDecimal(100)).divide(BigDecimal(totalDurationMs), 0, BigDecimal.ROUND_HALF_UP).toString()

            if (state === State.BURNING) {
                burnDialog?.findViewById<TextView>(R.id.progressDialogText)?.text =
                    String.format(getString(R.string.extract_mp3_s), percentage)
            }


    }
}
