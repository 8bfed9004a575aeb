/*
 * Builds the account tab in Compose: TelaConta collects the account from Estado and shows the
 * signed-in panel when there is an account, or the sign-in panel when it is null. The signed-in
 * panel has cards for e-mail (send a code, then confirm six digits), nickname and password. Each
 * card keeps its own error state and calls Estado inside coroutines from a composition scope; a
 * null result is success and a string is the message shown. The signed-out panel switches on a
 * mode string, and its form states persist across modes. Password strength is checked locally
 * against REGRAS, both for the live checklist and to block submission before any server call.
 */
package com.syrinix.stream

import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** Aba "Conta": entrar/criar (senha ou Discord), recuperar a senha e os ajustes de e-mail,
 *  apelido e senha (o botão de Sair também mora aqui). */

private val REGRAS = listOf<Pair<String, (String) -> Boolean>>(
    "8 caracteres ou mais" to { s -> s.length >= 8 },
    "letra maiúscula" to { s -> s.any { it.isUpperCase() } },
    "letra minúscula" to { s -> s.any { it.isLowerCase() } },
    "número" to { s -> s.any { it.isDigit() } },
)

/** Uma senha é "forte" quando bate todas as regras acima. */
fun senhaForte(s: String) = REGRAS.all { (_, ok) -> ok(s) }

/**
 * One message is shared by the password change, reset and sign-up paths, so its wording must keep
 * matching the four REGRAS checks.
 */
private const val ERRO_SENHA = "A senha precisa ter pelo menos 8 caracteres, com letra maiúscula, letra minúscula e número."

private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[A-Za-z]{2,}\$")

/** Checklist ao vivo das regras de senha: cada regra acende (verde, com check) assim que a
 *  senha cumpre. */
@Composable
private fun Regras(s: String) {
    // The checks use Kotlin's Unicode-aware isUpperCase, isLowerCase and isDigit, so "Éabcdef1"
    // passes the uppercase rule. "abcdefg1" lights three rules but not the uppercase one.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // chunked(2) turns the four rules into two rows of two, so the checklist is a 2×2 grid.
        REGRAS.chunked(2).forEach { par ->
            Row {
                par.forEach { (txt, ok) ->
                    val bateu = ok(s)
                    // weight(1f) splits each row into equal halves, so the labels line up in
                    // columns whatever their length.
                    Row(Modifier.weight(1f).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (bateu) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                            null, Modifier.size(15.dp),
                            tint = if (bateu) Cor.verde else Cor.apagado,
                        )
                        Spacer(Modifier.width(5.dp))
                        // The colour and weight change together with the icon, so a satisfied rule
                        // is marked by more than colour alone.
                        Text(txt, color = if (bateu) Cor.verde else Cor.apagado, fontSize = 12.5.sp,
                            fontWeight = if (bateu) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}

/**
 * A null message renders nothing, so callers hide an error by setting their state back to null.
 */
@Composable
private fun Erro(msg: String?) {
    if (msg != null) Text(msg, Modifier.padding(top = 8.dp), color = Color(0xFFFF7B7B), fontSize = 13.sp)
}

/**
 * The title is upper-cased with Kotlin's locale-independent uppercase(). The content lambda is
 * drawn under it inside the shared card padding.
 */
@Composable
private fun Bloco(titulo: String, conteudo: @Composable () -> Unit) {
    Cartao(Modifier.padding(horizontal = 20.dp, vertical = 7.dp).fillMaxWidth()) {
        Column(Modifier.padding(18.dp)) {
            Text(titulo.uppercase(), color = Cor.apagado, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp)
            Spacer(Modifier.height(10.dp)); conteudo()
        }
    }
}

/**
 * Because collectAsState is used, the screen recomposes whenever Estado publishes a new account or
 * null. Signing in or out therefore swaps the two panels without any navigation call.
 */
@Composable
fun TelaConta(estado: Estado) {
    val conta by estado.conta.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Topo("Conta")

        // Logado returns Unit, which is never null, so the elvis branch runs only when there is no
        // account.
        conta?.let { c -> Logado(c, estado) } ?: Deslogado(estado)

        EspacoFinal()
    }
}

// --- Logada: e-mail, apelido e senha ------------------------------------------------------------
@Composable
private fun Logado(conta: Conta, estado: Estado) {
    // This scope is tied to Logado's composition. Coroutines started from the buttons are
    // cancelled if the panel leaves the screen, for example after signing out.
    val escopo = rememberCoroutineScope()

    // Cartão da conta logada: avatar (inicial do apelido ou foto), apelido, e de quem veio.
    Cartao(Modifier.padding(horizontal = 20.dp, vertical = 7.dp).fillMaxWidth()) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(Cor.degrade),
                contentAlignment = Alignment.Center,
            ) {
                // When there is no avatar URL, the first letter of the nickname is drawn instead.
                // An empty nickname leaves the gradient circle blank, because take(1) then yields
                // nothing.
                if (conta.avatar.isNotEmpty()) {
                    AsyncImage(conta.avatar, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(conta.apelido.take(1).uppercase(), color = Color.Black, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(conta.apelido, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // The presence of a Discord name decides which sign-in origin is shown under the
                // nickname.
                Text(
                    if (conta.discordNome.isNotEmpty()) "Conta do Discord • ${conta.discordNome}" else "Conta com senha",
                    color = Cor.suave, fontSize = 13.sp,
                )
            }
        }
    }

    // E-mail — serve para recuperar a senha.
    Bloco("E-mail") {
        // Because the state is keyed on conta.email, it is rebuilt when the server returns a
        // different address. A verified account starts with an empty field for a new address, and
        // an unverified one is prefilled with the pending address.
        var email by remember(conta.email) { mutableStateOf(if (conta.emailVerificado) "" else conta.email) }
        var codigo by remember { mutableStateOf("") }
        // This is true when an address is stored but not yet confirmed, so the code field shows at
        // once on reopening the tab. It is not keyed on the account, so later changes are made
        // only by the two button handlers.
        var aguardando by remember { mutableStateOf(conta.email.isNotEmpty() && !conta.emailVerificado) }
        // One error slot serves both the send and the confirm buttons, and each clears it on
        // success.
        val erroMsg = remember { mutableStateOf<String?>(null) }

        if (conta.emailVerificado) {
            Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Verified, null, Modifier.size(18.dp), tint = Cor.verde)
                Spacer(Modifier.width(6.dp))
                Text(conta.email + " (confirmado)", color = Cor.verde, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Trimming on every keystroke means spaces can never be typed into the address.
        Campo(
            email, { email = it.trim() },
            if (conta.emailVerificado) "Trocar o e-mail" else "E-mail para recuperar a senha",
            keyboard = KeyboardType.Email,
        )
        Spacer(Modifier.height(8.dp))
        // The button stays disabled until the text matches EMAIL, so mudarEmail only ever receives
        // addresses of that shape.
        BotaoLeve(
            "Mandar código",
            onClick = {
                escopo.launch {
                    // Estado.mudarEmail já avisa o que o servidor disse.
                    when (val r = estado.mudarEmail(email)) {
                        // A null result moves to the code step and clears any earlier error. Any
                        // string is shown as the error instead.
                        null -> {
                            aguardando = true; erroMsg.value = null
                        }
                        else -> erroMsg.value = r
                    }
                }
            },
            Modifier.fillMaxWidth(),
            enabled = EMAIL.matches(email),
        )
        if (aguardando) {
            Spacer(Modifier.height(10.dp))
            // Non-digits are dropped and the result is capped at six. Pasting "12 34 567" leaves
            // "123456".
            Campo(codigo, { codigo = it.filter { ch -> ch.isDigit() }.take(6) }, "Código que chegou no e-mail", keyboard = KeyboardType.NumberPassword)
            Spacer(Modifier.height(8.dp))
            BotaoForte(
                "Confirmar e-mail",
                onClick = {
                    escopo.launch {
                        // Estado.confirmarEmail guarda a conta nova, pra selo e e-mail mudarem na hora.
                        when (val r = estado.confirmarEmail(codigo)) {
                            null -> {
                                // The code is cleared so that a later confirmation starts empty.
                                erroMsg.value = null; aguardando = false; codigo = ""
                            }
                            else -> erroMsg.value = r
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = codigo.length == 6,
            )
        }
        Erro(erroMsg.value)
    }

    // Apelido — o nome que o estúdio vê quando a pessoa liga.
    Bloco("Apelido") {
        // Keyed on the saved nickname, the field reseeds with the server's value after a
        // successful save.
        val novo = remember(conta.apelido) { mutableStateOf(conta.apelido) }
        val erroMsg = remember { mutableStateOf<String?>(null) }
        Campo(novo.value, { novo.value = it }, "O estúdio vê este nome")
        Spacer(Modifier.height(8.dp))
        // The button is enabled only when the trimmed text differs from the saved nickname. With
        // "Ana" saved, typing " Ana " keeps it disabled.
        BotaoLeve(
            "Salvar apelido",
            onClick = {
                escopo.launch {
                    // The result is assigned directly, so success, which returns null, also clears
                    // an earlier error.
                    erroMsg.value = estado.mudarApelido(novo.value.trim())
                }
            },
            Modifier.fillMaxWidth(),
            enabled = novo.value.trim() != conta.apelido,
        )
        Erro(erroMsg.value)
    }

    // Senha — quem já tem senha informa a atual; quem não tem cria a primeira.
    Bloco(if (conta.temSenha) "Trocar a senha" else "Criar uma senha") {
        // These fields are not keyed on the account. After success they are cleared by hand in the
        // handler below.
        val atual = remember { mutableStateOf("") }
        val nova = remember { mutableStateOf("") }
        val erroMsg = remember { mutableStateOf<String?>(null) }
        // An account without a password gets no current-password field. atual then stays blank
        // when it is passed to trocarSenha.
        if (conta.temSenha) {
            Campo(atual.value, { atual.value = it }, "Senha atual", senha = true)
            Spacer(Modifier.height(8.dp))
        }
        Campo(nova.value, { nova.value = it }, "Senha nova", senha = true)
        // The checklist appears only once the user starts typing, so an empty field shows no grey
        // rules.
        if (nova.value.isNotEmpty()) Regras(nova.value)
        Spacer(Modifier.height(10.dp))
        // Strength is checked on the client first. A weak password sets ERRO_SENHA and returns
        // from the click before any coroutine is launched, so only strong passwords reach
        // trocarSenha.
        BotaoLeve(
            "Trocar senha",
            onClick = {
                erroMsg.value = if (!senhaForte(nova.value)) ERRO_SENHA else null
                if (erroMsg.value != null) return@BotaoLeve
                escopo.launch {
                    when (val r = estado.trocarSenha(atual.value, nova.value)) {
                        null -> {
                            // These states are not keyed on the account, so they are cleared by
                            // hand after success. The account from the server has temSenha set,
                            // which flips the block title to "Trocar a senha".
                            erroMsg.value = null; atual.value = ""; nova.value = ""
                        }
                        else -> erroMsg.value = r
                    }
                }
            },
            Modifier.fillMaxWidth(),
            enabled = nova.value.isNotEmpty(),
        )
        Erro(erroMsg.value)
    }

    // Sair da conta — no fim da tela.
    Box(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
        // sair is called directly, not inside the scope, because this panel's coroutines end when
        // the account becomes null.
        BotaoLeve("Sair da conta", onClick = { estado.sair() }, Modifier.fillMaxWidth(),
            icone = ComposableSingletonsTelaContaKt.iconeSair)
    }
}

// --- Deslogada: entrar, criar ou recuperar a senha ----------------------------------------------
@Composable
private fun Deslogado(estado: Estado) {
    // This flag decides whether the Discord button and its divider are shown above the form.
    val discord by estado.discordLogin.collectAsState()
    // The context is captured here because the Custom Tab launch in the click handler needs one,
    // and LocalContext can only be read during composition.
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()

    // modo: "entrar" | "criar" | "esqueci" | "codigo" (código chegou por e-mail, define a senha nova)
    val modo = remember { mutableStateOf("entrar") }
    // apelido holds either a nickname or an e-mail. It is used as the identifier for login, for
    // requesting a reset code and for the reset itself, so it survives mode changes.
    val apelido = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    val senha2 = remember { mutableStateOf("") }
    val codigo = remember { mutableStateOf("") }
    val erroMsg = remember { mutableStateOf<String?>(null) }
    // dica holds the message shown under the title in "codigo" mode; null falls back to an empty
    // line.
    val dica = remember { mutableStateOf<String?>("") }
    // While this is true, every submit button is disabled and shows "Aguarde...", which stops
    // double submissions.
    val carregando = remember { mutableStateOf(false) }

    // This call has six arguments, so it resolves to the top-level ir and not to this one-argument
    // local function. It binds this screen's states once.
    fun ir(m: String) { ir(modo, erroMsg, senha, senha2, codigo, m) }

    Column(Modifier.padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = painterResource(R.drawable.abertura),
            contentDescription = null,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)),
        )
        Spacer(Modifier.height(12.dp))
        // Both reset modes share the "forgot password" title. The two sign-in modes share the
        // account title.
        Text(if (modo.value == "esqueci" || modo.value == "codigo") "Esqueceu a senha?" else "Sua conta ONDAVIVA",
            fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // Each mode gets its own subtitle. In "codigo" mode the subtitle is the text stored in
        // dica.
        Text(
            when (modo.value) {
                "esqueci" -> "Digite seu apelido ou e-mail. Mandamos um código de 6 números para o e-mail da conta."
                "codigo" -> dica.value.orEmpty()
                else -> "Entre para ligar para a rádio ao vivo."
            },
            color = Cor.suave, fontSize = 15.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))

        if (modo.value == "esqueci") {
            // The label invites either a nickname or an e-mail, and the input is trimmed on every
            // keystroke like the other identifier fields.
            Campo(apelido.value, { apelido.value = it.trim() }, "Apelido ou e-mail", keyboard = KeyboardType.Email)
            Erro(erroMsg.value)
            Spacer(Modifier.height(14.dp))
            // Enabled only while idle and with a non-blank identifier. The click handler is built
            // by AcaoEsqueci from these states.
            BotaoForte(if (carregando.value) "Aguarde..." else "Mandar código",
                // Pede o código (que chega por e-mail) e avança pra tela do código, que mostra o
                // aviso do servidor. apelido is kept on purpose, because the code screen sends it.
                onClick = AcaoEsqueci(escopo, estado, carregando, apelido, erroMsg, dica, modo, senha, senha2, codigo),
                Modifier.fillMaxWidth(),
                enabled = !carregando.value && apelido.value.isNotBlank())
            // Going back clears passwords, code and error but keeps the identifier already typed.
            Link("← Voltar para entrar") { ir("entrar") }
        } else if (modo.value == "codigo") {
            // As in the signed-in e-mail card, only digits are kept, capped at six.
            Campo(codigo.value, { codigo.value = it.filter { ch -> ch.isDigit() }.take(6) }, "Código do e-mail",
                keyboard = KeyboardType.NumberPassword)
            Spacer(Modifier.height(10.dp))
            Campo(senha.value, { senha.value = it }, "Senha nova", senha = true)
            // The checklist shows only after typing starts, the same rule the password card uses.
            if (senha.value.isNotEmpty()) Regras(senha.value)
            Spacer(Modifier.height(10.dp))
            Campo(senha2.value, { senha2.value = it }, "Repita a senha nova", senha = true)
            Erro(erroMsg.value)
            Spacer(Modifier.height(14.dp))
            // Checks run in order, and the first failure wins. "abc" gives ERRO_SENHA even when
            // both fields match. "Abcdefg1" against "Abcdefg2" gives the mismatch message. Only
            // when both pass is AcaoRedefinir built and called at once.
            BotaoForte(if (carregando.value) "Aguarde..." else "Salvar senha nova",
                onClick = {
                    erroMsg.value = when {
                        !senhaForte(senha.value) -> ERRO_SENHA
                        senha.value != senha2.value -> "As senhas não são iguais."
                        else -> null
                    }
                    // Estado.redefinir já entra com a senha nova.
                    if (erroMsg.value == null) AcaoRedefinir(escopo, carregando, apelido, codigo, estado, senha, erroMsg)()
                },
                Modifier.fillMaxWidth(), enabled = !carregando.value && codigo.value.length == 6 && senha.value.isNotEmpty())
            // Going back to "esqueci" clears the code and both passwords but keeps apelido, so a
            // new code can be asked for with one tap.
            Link("Mandar outro código") { ir("esqueci") }
        } else {
            if (discord) {
                // Opens the Discord link in a Custom Tab whose toolbar uses the app background
                // colour. The sign-in outcome is not handled in this click.
                BotaoForte(
                    "Entrar com Discord",
                    onClick = {
                        val intent = CustomTabsIntent.Builder()
                            .setDefaultColorSchemeParams(
                                CustomTabColorSchemeParams.Builder().setToolbarColor(Cor.fundo.toArgb()).build()
                            ).build()
                        intent.launchUrl(contexto, Uri.parse(Api.LINK_DISCORD))
                    },
                    Modifier.fillMaxWidth(), pincel = Brush.linearGradient(listOf(Cor.discord, Cor.discord)), cor = Color.White,
                )
                // A thin "ou" divider is drawn only when the Discord button is shown.
                Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).height(1.dp).background(Cor.borda))
                    Text("  ou  ", color = Cor.apagado, fontSize = 13.sp)
                    Box(Modifier.weight(1f).height(1.dp).background(Cor.borda))
                }
            }

            // Any mode reaching this branch other than "criar" is treated as login.
            val criar = modo.value == "criar"
            // Alterna Entrar/Criar conta.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF0D0D0D))
                    .border(1.dp, Cor.borda, RoundedCornerShape(12.dp)).padding(4.dp),
            ) {
                // Tapping a tab calls ir even when it is already selected, which also wipes the
                // passwords typed so far.
                listOf("entrar" to "Entrar", "criar" to "Criar conta").forEach { (v, rotulo) ->
                    Box(
                        Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(9.dp))
                            .background(if (modo.value == v) Color(0x14FFFFFF) else Color.Transparent)
                            .clicavel(onClick = { ir(v) }),
                        contentAlignment = Alignment.Center,
                    ) { Text(rotulo, color = if (modo.value == v) Cor.texto else Cor.suave, fontWeight = FontWeight.Bold) }
                }
            }

            Spacer(Modifier.height(14.dp))
            // Sign-up asks for a plain nickname with an ASCII keyboard. Login accepts a nickname
            // or an e-mail, so it uses the e-mail keyboard.
            Campo(apelido.value, { apelido.value = it.trim() }, if (criar) "Apelido" else "Apelido ou e-mail",
                keyboard = if (criar) KeyboardType.Ascii else KeyboardType.Email)
            if (criar) {
                Spacer(Modifier.height(10.dp))
                // An e-mail is collected only at sign-up; login identifies the account by the
                // single apelido field.
                Campo(email.value, { email.value = it.trim() }, "E-mail (para recuperar a senha)", keyboard = KeyboardType.Email)
            }
            Spacer(Modifier.height(10.dp))
            Campo(senha.value, { senha.value = it }, "Senha", senha = true)
            if (criar) {
                // Unlike the other screens, the checklist shows even before typing during sign-up,
                // so every rule starts grey.
                Regras(senha.value)
                Spacer(Modifier.height(10.dp))
                Campo(senha2.value, { senha2.value = it }, "Repita a senha", senha = true)
                // This hint repeats the nickname pattern checked on submit, so the two must change
                // together.
                Text("Apelido: de 3 a 16 letras, números ou _ (sem espaço nem acento). É o nome que o estúdio vê quando você liga.",
                    Modifier.padding(top = 8.dp), color = Cor.apagado, fontSize = 12.sp)
            }
            Erro(erroMsg.value)

            Spacer(Modifier.height(16.dp))
            // Client checks apply only to sign-up, in the order nickname, e-mail, strength, match.
            // "dj_ze" passes the nickname rule, while "ab" (too short) and "zé" (accent) fail it.
            // Login skips straight to deslogadoCriarOuEntrar.
            BotaoForte(
                if (carregando.value) "Aguarde..." else if (criar) "Criar conta" else "Entrar",
                onClick = {
                    erroMsg.value = when {
                        criar && !Regex("^[A-Za-z0-9_]{3,16}\$").matches(apelido.value) ->
                            "O apelido precisa ter de 3 a 16 letras, números ou _ (sem espaço nem acento)."
                        criar && !EMAIL.matches(email.value) -> "Coloque um e-mail válido (é por ele que você recupera a senha)."
                        criar && !senhaForte(senha.value) -> ERRO_SENHA
                        criar && senha.value != senha2.value -> "As senhas não são iguais."
                        else -> null
                    }
                    if (erroMsg.value == null) escopo.launch {
                        // Runs in the composition scope, so leaving this panel, for example after
                        // a successful login, cancels the call.
                        deslogadoCriarOuEntrar(criar, estado, carregando, apelido, senha, email, erroMsg)
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !carregando.value && apelido.value.isNotBlank() && senha.value.isNotEmpty(),
            )
            // The reset link is offered only in login mode.
            if (!criar) Link("Esqueci a senha") { ir("esqueci") }
        }
    }
}

/** Troca o modo da tela deslogada. Senhas, código e erro são limpos; apelido e e-mail ficam. */
internal fun ir(
    modo: MutableState<String>, erro: MutableState<String?>, senha: MutableState<String>,
    senha2: MutableState<String>, codigo: MutableState<String>, m: String,
) { modo.value = m; erro.value = null; senha.value = ""; senha2.value = ""; codigo.value = "" }

/**
 * The top padding sits outside the clickable area. The inner 8 dp sits inside it and widens the
 * touch target around the text.
 */
@Composable
private fun Link(texto: String, onClick: () -> Unit) {
    Text(
        texto,
        Modifier.padding(top = 14.dp).clicavel(onClick = onClick).padding(8.dp),
        color = Cor.laranja2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
}
