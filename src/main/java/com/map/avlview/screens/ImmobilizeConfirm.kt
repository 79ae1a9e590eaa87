/*
 * Shows a password-gated confirmation screen for a vehicle immobilize or release request and
 * reports the chosen action back to the calling screen through setResult. onCreate builds the
 * controls and reads the vehicle name and action from the intent extras. With a non-empty pvtToken
 * it observes the VehicleService status map and renders the localized terms; otherwise
 * startScreens sends the user to the launcher, the login screen or the no-internet page. Tapping
 * OK checks the typed password against the stored one, then network and privilege, and opens a
 * yes/no dialog. Confirming "M" returns at once, while "I" requests the vehicle status and returns
 * only when the observer sees status "I".
 */
package com.map.avlview.screens

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.MenuTypes
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

class ImmobilizeConfirm : AppCompatActivity() {

    /**
     * Created through viewModels, so it is tied to this activity; initObserve listens to its
     * mapVehStatus and ImmobiliseMobiliseConfirmed triggers checkStatusOfVehicleNew, which is the
     * only path to a result for action "I".
     */
    private val viewModel by viewModels<VehicleService>()

    lateinit var edtPassword: EditText
    lateinit var btnOk: Button
    lateinit var txtReadMore: TextView
    lateinit var txtShort: TextView
    /**
     * Filled from EXTRA_VEH_NAME, then inserted into every terms text and forwarded to the terms
     * screen.
     */
    var vehName: String = ""
    var userInfo: String? = ""
    /**
     * Only "I" and "M" are acted on; any other value gives the dialog an empty message, and
     * confirming it does nothing.
     */
    var action : String = ""
    /**
     * Empty until the status request is made, and set just before it so the observer can copy it
     * into the result.
     */
    var vModelActionImm: String = ""
    /**
     * Bound to the main looper and used for the delayed login navigation; it is the handler
     * cleared in onDestroy.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this@ImmobilizeConfirm)
            setContentView(R.layout.activity_immobilize_confirm)
            initControls()

            // An empty token means there is no session, so neither the observer nor the terms text
            // is set up and startScreens picks the next screen.
            if (SharedUtilityFunctions.pvtToken != "") {
                initObserve()
                displayText()
            }
            else {
                startScreens()
            }
        }
        catch (e: Exception) {
        }
    }

    fun initControls() {
        try {
            val toolbar: Toolbar = findViewById(R.id.toolbarImmobilize)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_close)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }

            // Password Edittext
            edtPassword = findViewById(R.id.edtImmobPassword)

            // OK Button
            btnOk = findViewById(R.id.btnImmobOK)

            // Read More text
            txtReadMore = findViewById(R.id.txtImmobReadMore)

            // Short Terms Text
            txtShort = findViewById(R.id.txtImmobShortText)

            // Without extras both fields keep "". If the bundle exists but lacks a key, the string
            // template turns the null from get into the text "null".
            val bundle = intent.extras
            if (bundle != null) {
                vehName = "${bundle.get("EXTRA_VEH_NAME")}"
                action = "${bundle.get("EXTRA_IMM_ACTION")}"
            }

            btnOk.setOnClickListener {
                btnOk_Click()
            }

            txtReadMore.setOnClickListener {
                btnReadMore_Click()
            }

            // Both the short terms text and the read-more link open the same terms screen.
            txtShort.setOnClickListener {
                btnReadMore_Click()
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives the default cancelled result.
     */
    fun toolbar_NavigationClick() {
        finish()
    }
    fun initObserve() {
        // The observer follows this activity's lifecycle, and null maps are ignored. The "status"
        // entry is compared through a string template, so a non-String value is compared by its
        // toString text.
        viewModel.mapVehStatus.observe(this) {
            if (it != null) {
                if ("${it["status"]}" == "I") {
                    // Reuses the activity's intent property as the result data, so the result also
                    // carries whatever extras that intent holds.
                    intent.putExtra("EXTRA_ACTION", vModelActionImm)
                    setResult(ConstantValues.IMMOB_OK, intent)
                    finish()
                }
                else if ("${it["status"]}" == "M") {
                    // The "M" status and every other non-"I" status show the same error and leave
                    // the screen open for another try.
                    GeneralUtil.Factory.ShowAlertDialogOnError(
                        this@ImmobilizeConfirm,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.lang_imm_err),
                        resources.getString(R.string.lang_ok)
                    )
                }
                else {
                    GeneralUtil.Factory.ShowAlertDialogOnError(
                        this@ImmobilizeConfirm,
                        resources.getString(R.string.app_name),
                        resources.getString(R.string.lang_imm_err),
                        resources.getString(R.string.lang_ok)
                    )
                }
            }
        }
    }

    fun btnOk_Click() {

        try {


            // An empty password field is ignored without any message.
            if (edtPassword.text == null || edtPassword.text.isEmpty()) return


            val sharedPreferences = getSharedPreferences(
                ConstantValues.PREF_DEFAULT,
                ConstantValues.PRIVATE_MODE
            )
            // Stored as user~password
            userInfo = sharedPreferences.getString("userinfo", "")
            // The value is split on '~', so "driver~pass1" gives ["driver", "pass1"]. A value
            // without '~' has no index 1, and the exception ends in the catch below, so the tap
            // does nothing.
            val arrOFStr: List<String> = userInfo!!.trim().split('~')
            // With more than one '~', only the text between the first and second separator is used
            // as the password.
            val mPassword = arrOFStr[1]

            if (mPassword.isEmpty()) return

            // An exact, case-sensitive comparison against the stored password.
            if(edtPassword.text.toString() == arrOFStr[1]){
                // When offline, this screen is replaced by NoInternetPage without setting a
                // result.
                if (!GeneralUtil.Factory.isNetworkAvailable(this@ImmobilizeConfirm)) {
                    intent = Intent(this@ImmobilizeConfirm, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                else{
                    // When the privilege check fails, this method shows nothing further.
                    if (SharedUtilityFunctions.hasPrivilege(
                            MenuTypes.sInfoImmobize,
                            this,
                            true
                        )
                    ) {

                        // This text becomes the dialog title; buildAlertDialogImmobConfirm builds
                        // the message itself. The local btnOk below shadows the button field
                        // within this block.
                        val _msg = getResources().getString(R.string.lang_text_Immobilize)
                        val btnOk = getResources().getString(R.string.lang_text_yes)
                        val btnCancel = getResources().getString(R.string.lang_text_no)

                        var _action = "${action}"

                        buildAlertDialogImmobConfirm(_msg, btnOk, btnCancel, _action)
                    }
                }
            }


            else{
                // A wrong password only shows an error dialog; the field keeps its text and the
                // screen stays open.
                val hStr  = resources.getString(R.string.lang_avlview)
                val bStr =  resources?.getString(R.string.lang_wrongpassword)
                val btnStr = resources?.getString(R.string.lang_ok)
                GeneralUtil.Factory.ShowAlertDialogOnError(
                    this@ImmobilizeConfirm,
                    hStr,
                    bStr,
                    btnStr
                )
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * The message is lang_are_sure plus lang_text_Immobilize for "I", lang_are_sure plus
     * lang_text_DeImmobilize for "M", and empty for anything else. The positive button hands the
     * action to ImmobiliseMobiliseConfirmed, and the negative button only dismisses the dialog.
     */
    fun buildAlertDialogImmobConfirm(
        title: String,
        accept: String,
        cancel: String,
        actions : String
    ) {

        try {

            var msgAction = ""
            if(actions == "I") {
                msgAction =
                    resources.getString(R.string.lang_are_sure) + " " + resources.getString(R.string.lang_text_Immobilize)
            }
            else if(actions == "M"){
                msgAction =
                    resources.getString(R.string.lang_are_sure) + " " + resources.getString(R.string.lang_text_DeImmobilize)
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msgAction)
            builder.setPositiveButton(accept) { dialog, which ->
                ImmobiliseMobiliseConfirmed(actions)
            }
            builder.setNegativeButton(cancel) { dialog, which ->
            }
            val dialog: AlertDialog? = builder.create()
            // Back presses and outside taps cannot dismiss the dialog, so the user must choose yes
            // or no.
            dialog?.setCancelable(false)
            dialog?.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces the activity's intent property, so later result calls that use intent read this new
     * Intent. This screen stays on the stack underneath the terms screen.
     */
    fun btnReadMore_Click() {
        intent = Intent(this@ImmobilizeConfirm, ImmobalisationTerms::class.java)
        intent.putExtra("EXTRA_VEH_NAME", vehName)
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }


    /**
     * All five HTML variants are rebuilt with vehName on each call. Any language other than "ar",
     * "fr", "es" or "zh", including null or "en", falls through to the English text.
     */
    fun displayText() {
        var immobTermsAR: String = "<p dir='rtl' lang='ar' style='color:#545454; font-size:16px'>" +
                "إنك على وشك تقديم طلب لوقف هذه المركبة " + vehName + " عن بعد. عندما تنقر على طلب 'منع حركة' يتم إرسال رسالة نصية/جي بي آر اس إلى بطاقة سيم داخل الجهاز. <br/>" +
                "يتم اعتبار طلبك لمنع حركة المركبة كإجراء ناجح/غير ناجح على أساس حالة التسليم للرسالة. إذا لم يتم تسليم رسالة نصية/جي بي آر اس في غضون 10 دقائق، يقوم النظام بإلغاء الطلب تلقائيا. على كل حال، لا يمكن لنا ضمان تسليم الرسالة خلال 10 دقائق لأنها تعتمد كليا على خدمات بوابة الرسائل.</p>" +
                "<p dir='rtl' lang='ar' style='font-size:16px'><b>الأشياء التي يجب عليك معرفتها:</b></p>"

        var immobTermsEN: String = "<p style = 'font-size:15px'> You are about to raise a request to stop this vehicle " + vehName + " remotely." +
                "Once you click on 'Immobilize' link, an SMS/GPRS message would be sent to the sim card installed within device.<br/>" +
                "Your request to immobilize the vehicle is considered a success / failure based on the message delivery status. If the SMS / GPRS message is not delivered within 10 minutes, system will automatically cancel the request.<br/>" +
                "<br/> However, we cannot guarantee SMS delivery within 10 minutes, as this is totally dependent on SMS gateway services.<br/><br/></p>" +
                "</br><b>Things you should know:</b>"

        var immobTermsFR = "<p style = 'font-size:15px'>Vous êtes sur le point de demander à pouvoir arrêter ce véhicule " + vehName + " à distance.Une fois que vous cliquez sur le lien 'Immobiliser '," +
                " un message SMS / GPRS sera envoyé à la carte SIM installée dans l'appareil.<br/><br/>Votre demande d'immobilisation du véhicule est considérée comme un succès / un échec " +
                "en fonction de l'état de livraison du message.Si le message SMS / GPRS n’est pas remis dans les 10 minutes, le système annulera automatiquement la demande. <br/><br/>" +
                "Nous ne pouvons cependant pas garantir la livraison des SMS dans les 10 minutes, car cela dépend entièrement des services de passerelle SMS. <br/><br/></p>" +
                "</br><b>Ce qu'il faut savoir:</b>"

        var immobTermsES = "<p style = 'font-size:15px'>Estás a punto de enviar una solicitud para detener este vehículo " + vehName + " de forma remota. " +
                "Una vez que haga clic en el enlace «Inmovilizar»,    se enviará un mensaje SMS/GPRS a la tarjeta SIM instalada en el dispositivo. <br/><br/>" +
                "Su solicitud para inmovilizar el vehículo se considera un éxito/fallo en función del estado de entrega del mensaje. <br/><br/>" +
                "Si el mensaje SMS/GPRS no se entrega en 10 minutos,    el sistema cancelará automáticamente la solicitud. Sin embargo, no podemos garantizar    " +
                "la entrega de SMS en 10 minutos, ya que esto depende totalmente de los servicios de puerta de enlace SMS.<br/><br/></p>" +
                "</br><b> Cosas que debes saber:</b>"

        var immobTermsZH = "<p style = 'font-size:15px'>您即将提出远程停止此车辆 "+ vehName +" 的请求。" +
                "<br/><br/>一旦你点击 “固定” 链接，一个短信/GPRS 消息将被发送到安装在设备内的 SIM 卡。 <br/><br/> 根据消息传递状态，您的停止运输车辆的请求被视为成功/失败。 " +
                "如果短信/GPRS 消息未在 10 分钟内发送，    " +
                "系统将自动取消请求。 但是，我们无法保证在 10 分钟内发送短信，因为这完全依赖于 SMS 网关服务。<br/><br/></p>" +
                "</br><b>你应该知道的事情:</b>"



        try {
            if (SharedUtilityFunctions.lang == "ar") {
                // The two-argument fromHtml exists only from API 24, so older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { txtShort.text = Html.fromHtml(immobTermsAR, Html.FROM_HTML_MODE_LEGACY) } else { txtShort.text = Html.fromHtml(immobTermsAR)  }
            }
            else if (SharedUtilityFunctions.lang == "fr") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { txtShort.text = Html.fromHtml(immobTermsFR, Html.FROM_HTML_MODE_LEGACY) } else { txtShort.text = Html.fromHtml(immobTermsFR)  }
            }
            else if (SharedUtilityFunctions.lang == "es") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { txtShort.text = Html.fromHtml(immobTermsES, Html.FROM_HTML_MODE_LEGACY) } else { txtShort.text = Html.fromHtml(immobTermsES)  }
            }
            else if (SharedUtilityFunctions.lang == "zh")
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { txtShort.text = Html.fromHtml(immobTermsZH, Html.FROM_HTML_MODE_LEGACY) } else { txtShort.text = Html.fromHtml(immobTermsZH)  }
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { txtShort.text = Html.fromHtml(immobTermsEN, Html.FROM_HTML_MODE_LEGACY) } else { txtShort.text = Html.fromHtml(immobTermsEN)  }
            }
        }
        catch (e: Exception) {

        }
    }

    /**
     * Network is checked again because time can pass while the dialog is open. For "M" the result
     * is set immediately, with no status request. For any other action nothing happens.
     */
    fun ImmobiliseMobiliseConfirmed(actions : String) {
        try {

            if (!GeneralUtil.Factory.isNetworkAvailable(this@ImmobilizeConfirm)) {
                intent = Intent(this@ImmobilizeConfirm, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else if (actions == "I") {
               vModelActionImm = actions

                // No result is set here; the observer in initObserve finishes the screen only when
                // the returned status is "I".
                viewModel.checkStatusOfVehicleNew()

            }else if(actions == "M"){
                intent.putExtra("EXTRA_ACTION", actions)
                setResult(ConstantValues.IMMOB_OK, intent)
                finish()
            }



        } catch (e: Exception) {

        }
    }

    /**
     * This runs only when there is no pvtToken. It loads the stored language and country code,
     * where the country code defaults to "GB", into SharedUtilityFunctions before choosing the
     * next screen.
     */
    fun startScreens(){
        try{
            if(!GeneralUtil.Factory.isNetworkAvailable(this@ImmobilizeConfirm)){
                intent = Intent(this@ImmobilizeConfirm, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else{
                val preferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val language = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)

                SharedUtilityFunctions.lang = language.getString("lang","")
                SharedUtilityFunctions.langCountryCode = language.getString("countrycode","GB")

                val prefUserInfo = preferences.getString("userinfo", "")
                val accOrg = preferences.getString("accorg", "")

                if (prefUserInfo != null && !prefUserInfo.isEmpty()) {

                    val arrOFStr: List<String> = prefUserInfo.split("~")
                    // Exactly two parts are required, so "driver~pass1" goes to Launcher with the
                    // user name, password and org code, while "a~b~c" has three parts and is
                    // cleared.
                    if (arrOFStr.size == 2) {
                        intent = Intent(this@ImmobilizeConfirm, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", arrOFStr[0])
                        intent.putExtra("EXTRA_PASSWORD", arrOFStr[1])
                        intent.putExtra("EXTRA_ORG_CODE", accOrg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {

                        // Clear the stored user info
                        val editor = preferences.edit()
                        editor.putString("userinfo", "")
                        // apply queues the write in the background and commit writes it
                        // synchronously, so the same cleared value ends up stored either way.
                        editor.apply()
                        editor.commit()


                        intent = Intent(this@ImmobilizeConfirm, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }

                } else {
                    // A language is only set when none is stored. A device locale of "fr" is
                    // stored as "fr", while "de" is stored as "en".
                    if (language.getString("lang","").isNullOrEmpty()) {
                        val editorlang = language.edit()

                        val loc: String = Locale.getDefault().language

                        if (loc == "ar" || loc == "fr" || loc == "es" || loc == "zh")
                        {
                            editorlang.putString("lang", loc)
                            editorlang.apply()
                            editorlang.commit()
                            SharedUtilityFunctions.lang = loc
                        }
                        else {
                            editorlang.putString("lang", "en")
                            editorlang.apply()
                            editorlang.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // Posted on the shared handler so that onDestroy can cancel it; the login
                    // screen opens after 1000 ms.
                    handler.postDelayed({
                        intent =
                            Intent(this@ImmobilizeConfirm, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

                    }, 1000)
                }
            }
        }
        catch(_: Exception){

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
