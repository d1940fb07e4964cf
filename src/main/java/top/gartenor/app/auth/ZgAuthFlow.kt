/*
 * Runs the sign-in flow as a small state machine. ZgAuthFlow keeps the current AuthScreen and the
 * agreement checkbox in remembered Compose state, and each screen gets only callbacks that rewrite
 * that state, so every secondary screen leads back to Home. From Home, password and phone login
 * first pass through requireAgreement, which shows a toast and blocks navigation while the box is
 * unchecked. On the password screen, the field values live in MutableState holders.
 * passwordLoginSubmit validates them, calls ZgAuthManager.login in a coroutine, and reports either
 * success through onLoggedIn or failure through a shared error string.
 */
package top.gartenor.app.auth

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 用户协议正文 */
private const val ZG_USER_AGREEMENT =
    "欢迎使用鲸鱼直购。\n\n1. 本应用提供商品浏览与购物服务。\n2. 使用本应用需注册账号；请妥善保管密码。\n3. 本应用保留对服务内容进行调整的权利，调整前会以应用内公告方式通知。\n4. 请遵守法律法规，不得利用本应用从事违法活动。"

/** 隐私政策正文 */
private const val ZG_PRIVACY_POLICY =
    "鲸鱼直购隐私政策（简版）。\n\n1. 我们只收集提供服务必需的信息：手机号（登录）、昵称与头像（展示）。\n2. 我们不会向第三方出售你的个人信息。\n3. 你可以在「我的」页面查看与修改个人资料，或退出登录。\n4. 如需注销账号或咨询隐私问题，请通过应用内反馈联系我们。"

/**
 * 登录流程根组件：在登录首页、密码登录、手机登录、用户协议与隐私政策页面之间切换。
 * 未勾选协议时点击登录入口会提示并拦截。
 */
@Composable
fun ZgAuthFlow(
    onClose: () -> Unit,
    onLoggedIn: () -> Unit,
) {
  // The system dark-theme flag is passed to ZgColors.of, and every screen below draws with the
  // resulting colors.
  val colors = ZgColors.of(isSystemInDarkTheme())
  val context = LocalContext.current
  // remember returns the same manager on each recomposition, so ZgAuthManager.get runs once while
  // this flow stays composed.
  val manager = remember { ZgAuthManager.get(context) }

  // Held with remember rather than rememberSaveable, so the screen resets to Home whenever the
  // flow leaves composition or the activity is recreated.
  var screen by remember { mutableStateOf(AuthScreen.Home) }
  // 协议勾选默认未勾选，需用户主动同意
  var agreementAccepted by remember { mutableStateOf(false) }

  // 返回键：二级页返回首页；首页返回关闭
  BackHandler {
    // Back from any secondary screen goes only as far as Home, so Back exits the flow (through
    // onClose) only when Home is already showing.
    if (screen == AuthScreen.Home) onClose() else screen = AuthScreen.Home
  }

  // Each branch replaces the whole screen. State remembered inside a screen, such as the typed
  // phone and password, is discarded when another branch is shown, so reopening a login screen
  // starts with empty fields.
  when (screen) {
    AuthScreen.Home ->
        LoginHomeScreen(
            colors = colors,
            agreementAccepted = agreementAccepted,
            onAgreementChange = { agreementAccepted = it },
            onOpenUserAgreement = { screen = AuthScreen.UserAgreement },
            onOpenPrivacy = { screen = AuthScreen.Privacy },
            onPasswordLogin = {
              if (requireAgreement(agreementAccepted, context)) screen = AuthScreen.Password
            },
            onPhoneLogin = {
              if (requireAgreement(agreementAccepted, context)) screen = AuthScreen.Sms
            },
            onWechatLogin = { toast(context, "微信登录即将上线") },
        )
    AuthScreen.Password ->
        PasswordLoginScreen(
            colors = colors,
            manager = manager,
            onBack = { screen = AuthScreen.Home },
            onForgotPassword = { toast(context, "找回密码暂未开放，请先用密码登录") },
            onLoggedIn = onLoggedIn,
        )
    // Like the password screen, this one is reachable only after requireAgreement passes on Home.
    AuthScreen.Sms ->
        SmsLoginPlaceholderScreen(
            colors = colors,
            onBack = { screen = AuthScreen.Home },
            onNotAvailable = { toast(context, "暂未开放") },
        )
    // Both text pages reuse AuthTextPage and are opened only from Home, so their back action
    // returns there directly.
    AuthScreen.UserAgreement ->
        AuthTextPage(
            colors = colors,
            title = "用户协议",
            content = ZG_USER_AGREEMENT,
            onBack = { screen = AuthScreen.Home },
        )
    AuthScreen.Privacy ->
        AuthTextPage(
            colors = colors,
            title = "隐私政策",
            content = ZG_PRIVACY_POLICY,
            onBack = { screen = AuthScreen.Home },
        )
  }
}

/** 未勾选协议时提示并拦截登录 */
private fun requireAgreement(agreementAccepted: Boolean, context: Context): Boolean {
  // True lets the caller switch screens. False, after the toast, leaves the flow on Home.
  if (agreementAccepted) return true
  toast(context, "请先阅读并同意用户协议和隐私政策")
  return false
}

/**
 * In this flow the context is always the composition's LocalContext, and each message shows for
 * the short duration.
 */
private fun toast(context: Context, message: String) {
  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/* ------------------------------ 登录首页 ------------------------------ */

@Composable
private fun LoginHomeScreen(
    colors: ZgColors,
    agreementAccepted: Boolean,
    onAgreementChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onPasswordLogin: () -> Unit,
    onPhoneLogin: () -> Unit,
    onWechatLogin: () -> Unit,
) {
  AuthScaffold(colors = colors) {
    Column(modifier = Modifier.fillMaxSize()) {
      Spacer(Modifier.height(92.dp))
      AuthLogo(colors = colors)
      // The weighted spacer takes all height left below the logo, which pushes the button block
      // and agreement row to the bottom edge.
      Spacer(Modifier.weight(1f))
      // 底部：登录按钮与协议勾选，保留在导航栏安全区之上
      Column(
          modifier =
              Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 32.dp)) {
            AuthHeroButton(
                text = "密码登录",
                colors = colors,
                onClick = onPasswordLogin,
            )
            Spacer(Modifier.height(14.dp))
            AuthOutlineButton(
                text = "手机登录",
                colors = colors,
                onClick = onPhoneLogin,
            )
            Spacer(Modifier.height(30.dp))
            AuthAgreementRow(
                accepted = agreementAccepted,
                onAcceptedChange = onAgreementChange,
                onOpenUserAgreement = onOpenUserAgreement,
                onOpenPrivacy = onOpenPrivacy,
                colors = colors,
            )
            Spacer(Modifier.height(24.dp))
          }
    }
  }
}

/* ------------------------------ 密码登录 ------------------------------ */

@Composable
private fun PasswordLoginScreen(
    colors: ZgColors,
    manager: ZgAuthManager,
    onBack: () -> Unit,
    onForgotPassword: () -> Unit,
    onLoggedIn: () -> Unit,
) {
  // The holders themselves, not their values, are handed to the input handlers and the submit
  // action. This lets those handlers write phone, error and loading from outside this function,
  // and the screen recomposes on each write.
  val phone = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  val loading = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf("") }
  // The scope is tied to this screen's composition, so leaving the screen cancels a login still in
  // flight.
  val scope = rememberCoroutineScope()

  AuthScaffold(colors = colors, onBack = onBack) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp)) {
      Spacer(Modifier.height(28.dp))
      AuthTitle(text = "密码登录", colors = colors)
      Spacer(Modifier.height(32.dp))

      AuthPillField(
          value = phone.value,
          onValueChange = PasswordPhoneInput(phone),
          placeholder = "手机号",
          colors = colors,
          prefix = "+86",
          keyboardType = KeyboardType.Phone,
      )
      Spacer(Modifier.height(16.dp))
      AuthPillField(
          value = password.value,
          onValueChange = PasswordInput(password),
          placeholder = "密码",
          colors = colors,
          isPassword = true,
      )

      Spacer(Modifier.height(12.dp))
      Text(
          text = "忘记密码",
          color = colors.link,
          fontSize = 14.sp,
          modifier = Modifier.clickable(onClick = onForgotPassword),
      )

      Spacer(Modifier.height(24.dp))
      AuthPrimaryButton(
          text = "登录",
          colors = colors,
          enabled = phone.value.isNotEmpty() && password.value.isNotEmpty(),
          loading = loading.value,
          onClick = PasswordLoginSubmitAction(scope, phone, error, password, manager, onLoggedIn, loading),
      )
      // An empty string means "no error", so ifEmpty maps it to null before it reaches
      // AuthErrorText.
      AuthErrorText(error = error.value.ifEmpty { null }, colors = colors)
      Spacer(Modifier.height(24.dp))
    }
  }
}

/**
 * 密码登录提交：校验 → 登录 → 回调。[error] 为空串表示无错误。
 */
internal fun passwordLoginSubmit(
    scope: CoroutineScope,
    phone: MutableState<String>,
    error: MutableState<String>,
    password: MutableState<String>,
    manager: ZgAuthManager,
    onLoggedIn: () -> Unit,
    loading: MutableState<Boolean>,
) {
  // Validation runs synchronously, before any coroutine starts. The first failing check writes its
  // message and returns, so a bad phone hides any password error, and loading never turns on.
  AuthValidation.phoneError(phone.value)?.let {
    error.value = it
    return
  }
  AuthValidation.passwordError(password.value)?.let {
    error.value = it
    return
  }
  // All remaining work happens on the caller's scope, so cancelling that scope stops the login
  // mid-call.
  scope.launch {
    // Loading is set and the previous error cleared before the network call, so the button shows
    // progress and stale messages disappear at once.
    loading.value = true
    error.value = ""
    try {
      manager.login(phone.value, password.value)
      // Runs only when login returns without throwing. It is invoked inside the coroutine, before
      // finally resets loading.
      onLoggedIn()
    } catch (e: ZgApiException) {
      // Server-side failures surface their own message. Any other exception falls through to the
      // generic retry text below.
      error.value = e.message
    } catch (e: Exception) {
      error.value = "登录失败，请稍后重试"
    } finally {
      // Runs on success, on failure and on cancellation alike, so the button never stays stuck in
      // loading.
      loading.value = false
    }
  }
}

/* ------------------------------ 手机登录（占位） ------------------------------ */

/**
 * 手机登录占位页：获取验证码与「登录」都只提示「暂未开放」，
 * 请用户返回使用密码登录。
 */
@Composable
private fun SmsLoginPlaceholderScreen(colors: ZgColors, onBack: () -> Unit, onNotAvailable: () -> Unit) {
  val phone = remember { mutableStateOf("") }
  val code = remember { mutableStateOf("") }

  AuthScaffold(colors = colors, onBack = onBack) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp)) {
      Spacer(Modifier.height(28.dp))
      AuthTitle(text = "手机登录", colors = colors)
      Spacer(Modifier.height(32.dp))

      AuthPillField(
          value = phone.value,
          onValueChange = SmsPhoneInput(phone),
          placeholder = "手机号",
          colors = colors,
          prefix = "+86",
          keyboardType = KeyboardType.Phone,
      )
      Spacer(Modifier.height(16.dp))
      // Both the get-code action here and the login button below call onNotAvailable, which the
      // flow turns into a toast.
      AuthCodeField(
          value = code.value,
          onValueChange = SmsCodeInput(code),
          colors = colors,
          onGetCode = onNotAvailable,
      )

      Spacer(Modifier.height(40.dp))
      AuthPrimaryButton(text = "登录", colors = colors, onClick = onNotAvailable)

      Spacer(Modifier.height(16.dp))
      // This static hint tells the user why both actions only show a toast, and points them back
      // to password login.
      Text(
          text = "手机登录暂未开放，请返回用密码登录",
          color = colors.textSecondary,
          fontSize = 13.sp,
      )
      Spacer(Modifier.height(24.dp))
    }
  }
}

/* ------------------------------ 文本页 ------------------------------ */

@Composable
private fun AuthTextPage(colors: ZgColors, title: String, content: String, onBack: () -> Unit) {
  AuthScaffold(colors = colors, onBack = onBack) {
    Column(
        modifier =
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
      Spacer(Modifier.height(20.dp))
      Text(
          text = title,
          color = colors.textPrimary,
          fontSize = 22.sp,
          fontWeight = FontWeight.SemiBold,
          modifier = Modifier.fillMaxWidth(),
          textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(24.dp))
      Text(
          text = content,
          color = colors.textSecondary,
          fontSize = 14.sp,
          lineHeight = 22.sp,
      )
      Spacer(Modifier.height(32.dp))
    }
  }
}
