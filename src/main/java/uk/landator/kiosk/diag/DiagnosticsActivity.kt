/*
 * Checks whether this tablet can take contactless card payments and shows the result as a list of
 * check rows with an overall verdict. run() builds the local rows synchronously from DeviceFacts,
 * DeviceTokenStore and PaymentRouter and renders them with a placeholder credentials row. It then
 * fetches the server-side authorisation probes on a single background thread and posts them back
 * to the main looper. render() redraws every row, and renderVerdict() then sorts the blocking rows
 * into fixable and unfixable. The rows, probeRows, probing and batch state is read and changed
 * only on the main thread, and copyReport() turns the last rendered screen into clipboard text.
 */
package uk.landator.kiosk.diag

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import uk.landator.kiosk.BuildConfig
import uk.landator.kiosk.R
import uk.landator.kiosk.databinding.ActivityDiagnosticsBinding
import uk.landator.kiosk.databinding.ItemCheckBinding
import uk.landator.kiosk.payments.DeviceTokenStore
import uk.landator.kiosk.payments.PaymentRouter
import uk.landator.kiosk.payments.domain.AuthorisationProbe
import uk.landator.kiosk.payments.domain.ProviderCapability
import java.util.concurrent.Executors

/**
 * Tap to Pay Diagnostics — checks this tablet's readiness to take card taps
 * and shows an overall verdict.
 *
 * Rows that an Android setting can fix open the relevant Settings screen
 * when tapped. Re-run is cheap.
 */
class DiagnosticsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first run(), so every later render and copyReport can rely
     * on it.
     */
    private lateinit var binding: ActivityDiagnosticsBinding
    /**
     * A single daemon thread runs probe batches one after another in submission order, so quick
     * Re-runs queue rather than overlap. Being a daemon, it does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "barakah-diagnostics").apply { isDaemon = true } }
    /**
     * Bound to the main looper so that probe results computed on the io thread are applied where
     * the views live.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * rows holds the local and provider checks, and probeRows holds the credential checks. Both
     * render() and copyReport() show rows first, then probeRows.
     */
    private var rows: List<Row> = emptyList()
    private var probeRows: List<Row> = emptyList()
    /**
     * While true, the verdict shows the checking banner whatever the blockers are. run() sets it,
     * and only the callback of the newest batch clears it.
     */
    private var probing = false
    /**
     * This is a generation counter for probe batches. For example, if Re-run is pressed twice,
     * batches 1 and 2 are queued. When batch 1 finishes, it sees current 1 against batch 2 and
     * discards its results.
     */
    private var batch = 0

    /**
     * Registered as a field initialiser so that it exists before the activity starts, as the
     * Activity Result API requires. Whatever the user chooses, the callback re-runs every check,
     * so the permission row reflects the new answer.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { run() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiagnosticsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.rerun.setOnClickListener { run() }
        binding.copy.setOnClickListener { copyReport() }
        binding.close.setOnClickListener { finish() }
        // The first check runs straight away, so the screen never opens empty.
        run()
    }

    override fun onDestroy() {
        // Interrupts a probe that is still running and drops any queued batches when the screen
        // goes away.
        io.shutdownNow()
        super.onDestroy()
    }

    /** Re-checks everything. Local checks render at once; the authorisation
     *  probes run on a background thread. */
    private fun run() {
        probing = true
        // The placeholder is INFO and explicitly non-blocking, so it never counts toward the
        // verdict. It is replaced as a whole when the results arrive.
        probeRows = listOf(Row(TOKEN_LABEL, "Checking…", State.INFO, blocking = false))
        // The local rows are rebuilt on every run, so any changes made in Settings since the last
        // run show up.
        rows = localRows()
        render()

        // The counter is incremented before the task is submitted, so the closure captures this
        // run's own number.
        val current = ++batch
        io.execute {
            // probeRow runs here on the io thread. It only builds Row data, and no views are
            // touched until main.post.
            val results = PaymentRouter.probeAuthorisations().map { probeRow(it) }
            // Results are handed back to the main looper because rows and views are only read and
            // changed there. A batch that a later Re-run has overtaken is dropped.
            main.post {
                if (current != batch) return@post
                probeRows = results
                probing = false
                render()
            }
        }
    }

    // ---- local checks ----

    private fun localRows(): List<Row> = buildList {
        // Both facts are read once and used for the text and the state, so the two cannot disagree
        // within one row.
        val emulator = DeviceFacts.isProbablyEmulator()
        val arm = DeviceFacts.isArm()

        // The positional false is the blocking argument, so this row is informational only.
        add(Row(LABEL_TABLET, DeviceFacts.deviceLabel(), State.INFO, false))

        // Stripe: Android 13 minimum.
        add(
            Row(
                LABEL_ANDROID,
                if (DeviceFacts.androidVersionOk()) "${DeviceFacts.androidLabel()} — meets Stripe's Android 13 minimum"
                else "${DeviceFacts.androidLabel()} — Tap to Pay needs Android 13 or newer",
                if (DeviceFacts.androidVersionOk()) State.PASS else State.FAIL,
            )
        )

        // Tap to Pay requires an ARM chip and never runs on emulators.
        add(
            Row(
                LABEL_PROCESSOR,
                when {
                    // The emulator case is tested before the ARM case, so an emulator that reports
                    // an ARM ABI still fails, with the emulator message.
                    emulator -> "This looks like an emulator. Tap to Pay never runs on emulators."
                    arm -> "ARM (${DeviceFacts.abis()})"
                    else -> "Not ARM (${DeviceFacts.abis()}) — Tap to Pay requires an ARM chip."
                },
                if (!emulator && arm) State.PASS else State.FAIL,
            )
        )

        val hasNfc = DeviceFacts.hasNfc(this@DiagnosticsActivity)
        // nfcEnabled is only asked when a reader exists. With no reader, nfcOn is simply false.
        val nfcOn = hasNfc && DeviceFacts.nfcEnabled(this@DiagnosticsActivity)
        add(
            Row(
                LABEL_NFC,
                when {
                    // A missing reader is FAIL with the default fixable of false, making it an
                    // unfixable blocker. A reader that is switched off is WARN but still blocking,
                    // and the default fixable of true puts it in the "Almost" verdict.
                    !hasNfc -> "This tablet has no NFC reader at all. It can never take card taps."
                    !nfcOn -> "Present but switched off. Tap here to open Android's NFC settings."
                    else -> "Present and switched on"
                },
                if (!hasNfc) State.FAIL else if (!nfcOn) State.WARN else State.PASS,
                blocking = !nfcOn,
                onClick = if (hasNfc && !nfcOn) ({ openSettings(Settings.ACTION_NFC_SETTINGS) }) else null,
            )
        )

        // Tap to Pay needs Google Play services and the Play Store app.
        val playOk = DeviceFacts.playServicesOk(this@DiagnosticsActivity)
        val playStore = DeviceFacts.hasPlayStore(this@DiagnosticsActivity)
        // The defaults apply here, so either part failing gives a FAIL that blocks and counts as
        // unfixable.
        add(
            Row(
                LABEL_PLAY,
                "${DeviceFacts.playServicesLabel(this@DiagnosticsActivity)} · Play Store app " +
                    if (playStore) "installed" else "MISSING",
                if (playOk && playStore) State.PASS else State.FAIL,
            )
        )

        // Tap to Pay needs hardware ECDH support (keystore version 100 or
        // later); null when this Android version cannot report it.
        add(
            when (DeviceFacts.hardwareKeystore(this@DiagnosticsActivity)) {
                // The lookup returns a nullable Boolean, and each of its three values maps to one
                // row.
                true -> Row(
                    LABEL_KEYSTORE,
                    "Version 100 or later — has the secure key support Tap to Pay needs",
                    State.PASS,
                )
                false -> Row(
                    LABEL_KEYSTORE,
                    "Below version 100. Tap to Pay requires hardware ECDH support, so this tablet cannot be used.",
                    State.FAIL,
                )
                // When the keystore cannot be checked, the row is INFO and explicitly
                // non-blocking, so it never sways the verdict.
                null -> Row(LABEL_KEYSTORE, "Cannot be checked on this Android version", State.INFO, false)
            }
        )

        // Stripe: a security update from the past 12 months.
        val patchDate = DeviceFacts.securityPatch()
        // The state follows fresh rather than patchDate. A missing date with a known freshness
        // still gets PASS or FAIL. An unknown freshness gives WARN, which does not block because
        // blocking is only true for fresh == false.
        val fresh = DeviceFacts.securityPatchFresh()
        add(
            Row(
                LABEL_PATCH,
                patchDate?.let {
                    when (fresh) {
                        true -> "$it — within the last 12 months"
                        false -> "$it — older than 12 months. Stripe requires a security update from the past year; run Android system updates."
                        // When freshness is unknown, the bare patch date is shown without a
                        // comment on its age.
                        null -> it
                    }
                } ?: "Not reported by this tablet",
                when (fresh) {
                    true -> State.PASS
                    false -> State.FAIL
                    null -> State.WARN
                },
                blocking = fresh == false,
            )
        )

        // Stripe blocks real card taps while Developer options are on.
        val devOn = DeviceFacts.developerOptionsOn(this@DiagnosticsActivity)
        // Developer options on is FAIL, but the explicit fixable = true makes it a reversible
        // blocker. USB debugging on its own is WARN and non-blocking, yet the row stays tappable.
        val adbOn = DeviceFacts.adbOn(this@DiagnosticsActivity)
        add(
            Row(
                LABEL_DEV_OPTIONS,
                if (devOn) {
                    "ON" + (if (adbOn) ", with USB debugging" else "") +
                        ". Stripe blocks real card taps while Developer options are enabled. " +
                        "Tap here to turn them off — this is the single most common reason a capable " +
                        "tablet refuses to tap after being set up over a cable."
                } else if (adbOn) {
                    "Off, but USB debugging is still on. Turn it off before going live."
                } else "Off",
                if (devOn) State.FAIL else if (adbOn) State.WARN else State.PASS,
                blocking = devOn,
                fixable = true,
                onClick = if (devOn || adbOn) ({ openSettings(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS) }) else null,
            )
        )

        // A debuggable build can only use Stripe's simulated reader.
        val debuggable = DeviceFacts.isDebuggable(this@DiagnosticsActivity)
        // A debug build is FAIL, so it blocks by default, but the explicit fixable = true keeps
        // the verdict at "Almost".
        add(
            Row(
                LABEL_BUILD,
                buildString {
                    // The first line decides what the verdict shows, because firstSentence only
                    // looks at the text before the first newline.
                    append(if (debuggable) "DEBUG build" else "Release build")
                    append(" · ${BuildConfig.VERSION_NAME} · ").append(packageName)
                    if (debuggable) append("\nA debuggable app can only use Stripe's simulated reader. Install the release APK to take real cards.")
                },
                if (debuggable) State.FAIL else State.PASS,
                fixable = true,
            )
        )

        // Card networks require the payment location to be recorded.
        val locGranted = DeviceFacts.locationPermissionGranted(this@DiagnosticsActivity)
        add(
            Row(
                LABEL_LOCATION_PERMISSION,
                if (locGranted) "Granted"
                else "Not granted. Card networks require the payment location to be recorded — tap here to allow it.",
                if (locGranted) State.PASS else State.WARN,
                blocking = !locGranted,
                onClick = if (locGranted) null else ({
                    // Both fine and coarse location are requested together. The result callback
                    // re-runs all checks.
                    locationPermission.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }),
            )
        )

        // Location services must be on as well as the permission granted.
        val locServicesOn = DeviceFacts.locationServicesOn(this@DiagnosticsActivity)
        // Location services off is WARN and blocking, and the default fixable of true makes it a
        // reversible blocker.
        add(
            Row(
                LABEL_LOCATION_SERVICES,
                if (locServicesOn) "On" else "Off. Turn Location on in Android Settings.",
                if (locServicesOn) State.PASS else State.WARN,
                blocking = !locServicesOn,
                onClick = if (locServicesOn) null else ({ openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS) }),
            )
        )

        // ---- providers: what can actually take a tap on this tablet ----

        addAll(providerRows())

        // ---- LandaTor-side state on this device ----

        val store = DeviceTokenStore.get(this@DiagnosticsActivity)
        // Pairing status comes from the token itself, while the text comes from the fingerprint.
        // The two are separate reads of the store.
        val paired = store.deviceToken != null
        val fingerprint = store.tokenFingerprint()
        add(
            Row(
                LABEL_PAIRING,
                if (fingerprint == null) "Not paired yet. Open the kiosk and pair this tablet with the mosque."
                else "Paired · device token $fingerprint",
                if (paired) State.PASS else State.WARN,
                blocking = !paired,
            )
        )
        // How the device token is stored; unencrypted storage still works.
        add(
            Row(
                LABEL_TOKEN_STORAGE,
                if (store.isEncrypted()) "Encrypted (Android keystore)"
                else "Unencrypted app-private storage — the encrypted store was unavailable on this tablet. Taps still work.",
                if (store.isEncrypted()) State.PASS else State.WARN,
                blocking = false,
            )
        )
    }

    /** One row per card payment provider, plus the row saying where the next
     *  tap would go. Providers not built into this app are shown as info
     *  rows, not failures. */
    private fun providerRows(): List<Row> {
        // Any exception from the router is treated as having no providers at all, so the check
        // list still renders.
        val capabilities = try {
            PaymentRouter.capabilities()
        } catch (t: Throwable) {
            emptyList()
        }
        // An empty provider list gives a single FAIL row. With the defaults it blocks and is
        // unfixable, so the verdict becomes "CANNOT". The router's initError is shown as the
        // reason when there is one.
        if (capabilities.isEmpty()) {
            return listOf(
                Row(
                    LABEL_PROVIDERS,
                    PaymentRouter.initError ?: "No card payment providers are built into this app.",
                    State.FAIL,
                )
            )
        }
        val out = mutableListOf<Row>()
        val built = capabilities.filter { it.installed }
        val absent = capabilities.filter { !it.installed }

        // Providers that are not installed are listed first, as non-blocking INFO rows. The
        // installed providers follow, each with its own status row.
        absent.forEach { caps ->
            out += Row(
                providerLabel(caps),
                caps.message ?: "Not included in this build.",
                State.INFO,
                blocking = false,
            )
        }
        built.forEach { caps -> out += providerRow(caps) }

        // Which reader the next tap would use.
        val chosen = try {
            // A failure to pick a reader is treated the same as having none: the row says a tap
            // would be refused, and its state is WARN.
            PaymentRouter.selectedReader()
        } catch (t: Throwable) {
            null
        }
        // The routing row blocks when no installed provider is available. none() is true on an
        // empty list, so it also blocks when every provider is absent. It is fixable if any
        // installed provider's reason is in the fixable set. For example, one reader with reason
        // "nfc_disabled" gives a blocking but fixable row.
        out += Row(
            LABEL_ROUTING,
            chosen?.let {
                "The next tap would go to ${it.label} - ${it.provider.displayName}" +
                    (if (it.connected) ", connected now" else ", not connected yet") +
                    ".\nMoney from that tap settles in the mosque's ${it.provider.displayName} account."
            } ?: "No card reader is available, so a tap would be refused rather than sent anywhere.",
            if (chosen == null) State.WARN else State.PASS,
            blocking = built.none { it.available },
            fixable = built.any { it.reason in FIXABLE_PROVIDER_REASONS },
        )
        return out
    }

    private fun providerRow(caps: ProviderCapability): Row {
        // Extra notes from the collector serving this provider, if any.
        val notes = try {
            // A provider with no collector, or a collector whose notes call throws, gives an empty
            // list, so only the status text is shown.
            PaymentRouter.collectorFor(caps.provider)?.diagnosticNotes().orEmpty()
        } catch (t: Throwable) {
            emptyList()
        }
        return Row(
            label = providerLabel(caps),
            value = buildString {
                // An available provider shows "Ready." followed by the reader label and, when
                // known, its battery. For example, a reader at 80 gives "Ready. <label> - battery
                // 80%".
                if (caps.available) {
                    append("Ready. ")
                    append(caps.reader?.label ?: "Reader available.")
                    caps.reader?.batteryPercent?.let { append(" - battery ").append(it).append('%') }
                } else {
                    // The raw reason code is included as a fallback so that an unavailable
                    // provider always says why.
                    append(caps.message ?: "Unavailable (${caps.reason}).")
                }
                // Each note is appended on its own line as "key: detail". Because firstSentence
                // stops at the first newline, notes never reach the verdict summary.
                notes.forEach { (key, detail) ->
                    append('\n').append(key).append(": ").append(detail)
                }
            },
            state = if (caps.available) State.PASS else State.WARN,
            // Provider rows never block on their own; the routing row does.
            blocking = false,
            fixable = caps.reason in FIXABLE_PROVIDER_REASONS,
        )
    }

    /**
     * The same label is used for installed and absent providers, so each provider has one
     * consistent name on screen.
     */
    private fun providerLabel(caps: ProviderCapability): String =
        "${caps.provider.displayName} card readers"

    /** A row per server-side authorisation probe. */
    private fun probeRow(probe: AuthorisationProbe): Row =
        Row(
            label = "${probe.provider.displayName} credentials",
            value = probe.detail,
            state = when {
                // skipped is tested before ok, so a skipped probe is INFO whatever its ok flag
                // says.
                probe.skipped -> State.INFO
                probe.ok -> State.PASS
                else -> State.FAIL
            },
            // A failed probe blocks the verdict; skipped and passed probes do not.
            blocking = !probe.skipped && !probe.ok,
            fixable = true,
        )

    /** Opens an Android Settings screen; shows a Toast if it cannot be
     *  opened instead of crashing. */
    private fun openSettings(action: String) {
        try {
            // The catch also covers a device that has no activity for the requested Settings
            // action, so tapping a row never crashes the screen.
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            Toast.makeText(this, "Could not open Android settings", Toast.LENGTH_SHORT).show()
        }
    }

    // ---- render ----

    private fun render() {
        // This is the same order that copyReport uses, so the screen and the copied report list
        // the rows identically.
        val all = rows + probeRows
        // Every render discards and re-inflates all row views, so no click listener from an
        // earlier render survives.
        binding.rows.removeAllViews()
        val inflater = LayoutInflater.from(this)
        all.forEach { row ->
            val item = ItemCheckBinding.inflate(inflater, binding.rows, false)
            item.mark.text = when (row.state) {
                State.PASS -> "✓"
                State.FAIL -> "✕"
                State.WARN -> "!"
                State.INFO -> "·"
            }
            item.mark.setTextColor(
                getColor(
                    when (row.state) {
                        State.PASS -> R.color.kiosk_accent
                        State.FAIL -> R.color.verdict_bad
                        State.WARN -> R.color.verdict_warn
                        State.INFO -> R.color.kiosk_muted
                    }
                )
            )
            item.label.text = row.label
            item.value.text = row.value
            // Only rows with an onClick are made clickable. The others stay inert.
            row.onClick?.let { onClick ->
                item.root.isClickable = true
                item.root.setOnClickListener { onClick() }
            }
            binding.rows.addView(item.root)
        }
        // The verdict is computed from exactly the rows just drawn.
        renderVerdict(all)
    }

    private fun renderVerdict(all: List<Row>) {
        // The verdict uses only the blocking flags. A WARN row that does not block, such as USB
        // debugging alone, never changes it.
        val blockers = all.filter { it.blocking }
        val irreversible = blockers.filter { !it.fixable }
        when {
            // The branches are tested in order, so while probes are pending the checking banner
            // wins even if local blockers already exist.
            probing -> {
                binding.verdict.text = "Checking this tablet…"
                binding.verdict.setBackgroundColor(getColor(R.color.verdict_warn))
                binding.verdictDetail.text =
                    "Running the hardware checks and asking Stripe for a live connection token."
            }
            blockers.isEmpty() -> {
                binding.verdict.text = "This tablet CAN take card taps"
                binding.verdict.setBackgroundColor(getColor(R.color.verdict_good))
                binding.verdictDetail.text =
                    "Everything Stripe requires is in place and LandaTor issued a live connection token. " +
                        "Donors can tap a card or phone against this tablet — and a tapped gift of \u00A330 or less " +
                        "counts towards the mosque's GASDS claim, which the same amount typed on screen does not."
            }
            // All blockers are fixable. For example, Developer options on plus NFC switched off
            // gives "Almost — 2 things still to fix", with one bullet each.
            irreversible.isEmpty() -> {
                // The plural "s" is dropped only when there is exactly one blocker.
                binding.verdict.text = "Almost — ${blockers.size} thing${if (blockers.size == 1) "" else "s"} still to fix"
                binding.verdict.setBackgroundColor(getColor(R.color.verdict_warn))
                binding.verdictDetail.text = buildString {
                    append("The tablet itself is capable. Still to do:\n")
                    blockers.forEach { append("\n• ").append(it.label).append(" — ").append(it.value.firstSentence()) }
                    append("\n\nTap a row above to jump straight to the setting.")
                }
            }
            else -> {
                // At least one blocker has fixable false, such as no NFC reader or a failed
                // Android version check.
                binding.verdict.text = "This tablet CANNOT take card taps"
                binding.verdict.setBackgroundColor(getColor(R.color.verdict_bad))
                binding.verdictDetail.text = buildString {
                    append("Blocked by:\n")
                    blockers.forEach { append("\n• ").append(it.label).append(" — ").append(it.value.firstSentence()) }
                    append(
                        "\n\nThe following cannot be fixed by any app change — they are properties of this " +
                            "hardware or OS build: "
                    )
                    // Only the unfixable blockers are named here, although every blocker is listed
                    // in the bullets above.
                    append(irreversible.joinToString(", ") { it.label })
                    append(". The mosque needs a different tablet, or a plug-in Stripe card reader.")
                }
            }
        }
    }

    /**
     * Returns the first line, trimmed and cut after its first ". ". For example, "Off. Turn
     * Location on in Android Settings." becomes "Off.". A line with no ". " after its first
     * character is returned whole.
     */
    private fun String.firstSentence(): String {
        val line = substringBefore('\n').trim()
        val stop = line.indexOf(". ")
        return if (stop > 0) line.substring(0, stop + 1) else line
    }

    // ---- copy report ----

    private fun copyReport() {
        // The verdict text is read back from the views, so the report matches the screen,
        // including the checking banner if the probes are still running.
        val text = buildString {
            append("LandaTor kiosk diagnostics\n")
            append(binding.verdict.text).append('\n').append(binding.verdictDetail.text).append("\n\n")
            append("Device: ").append(DeviceFacts.deviceLabel()).append('\n')
            append("OS: ").append(DeviceFacts.androidLabel())
                .append(" · patch ").append(DeviceFacts.securityPatch() ?: "unknown").append('\n')
            append("ABIs: ").append(DeviceFacts.abis()).append('\n')
            append("Build: ${BuildConfig.VERSION_NAME} (").append(packageName).append(")\n")
            append("Fingerprint: ").append(Build.FINGERPRINT).append("\n\n")
            (rows + probeRows).forEach { row ->
                append('[').append(row.state.name).append("] ").append(row.label).append(": ")
                // Newlines inside values are flattened to spaces, so each row stays on one
                // "[STATE] label: value" line.
                append(row.value.replace('\n', ' ')).append('\n')
            }
        }
        // Uses the plain-text clipboard service, and the label identifies the clip to other apps.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("LandaTor diagnostics", text))
        Toast.makeText(this, R.string.diag_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * [onClick] opens the Android Settings screen that fixes this row.
     * [blocking] = stops taps. [fixable] = anything the staff can act on; an
     * unfixable blocker means the device is final for this purpose.
     */
    data class Row(
        val label: String,
        val value: String,
        val state: State,
        val blocking: Boolean = state == State.FAIL,
        val fixable: Boolean = state != State.FAIL,
        val onClick: (() -> Unit)? = null,
    )

    /**
     * PASS, FAIL, WARN and INFO pick the row's mark and colour in render(). FAIL also sets the Row
     * defaults of blocking and unfixable.
     */
    enum class State { PASS, FAIL, WARN, INFO }

    /**
     * These labels appear both as row titles and in the verdict's bullet and unfixable lists.
     */
    private companion object {
        const val LABEL_TABLET = "Tablet"
        const val LABEL_ANDROID = "Android version"
        const val LABEL_PROCESSOR = "Processor"
        const val LABEL_NFC = "NFC"
        const val LABEL_PLAY = "Google Play services"
        const val LABEL_KEYSTORE = "Hardware keystore"
        const val LABEL_PATCH = "Security patch"
        const val LABEL_DEV_OPTIONS = "Developer options"
        const val LABEL_BUILD = "App build"
        const val LABEL_PAIRING = "Kiosk pairing"
        const val LABEL_TOKEN_STORAGE = "Token storage"
        const val LABEL_LOCATION_PERMISSION = "Location permission"
        const val LABEL_LOCATION_SERVICES = "Location services"
        const val LABEL_PROVIDERS = "Card payment providers"
        /**
         * The routing row is the only provider-related row that can block once at least one
         * provider is present.
         */
        const val LABEL_ROUTING = "Where the next tap would go"
        // Label of the placeholder row shown while the authorisation probes run.
        const val TOKEN_LABEL = "credentials"

        /** Provider failure reasons that can be put right on this tablet or
         *  its accounts. Anything else is final. */
        val FIXABLE_PROVIDER_REASONS = setOf(
            "nfc_disabled",
            "insecure_environment",
            "debug_build",
            "location_permission",
            "location_services_disabled",
            "connection_token_error",
            "network_error",
            "terminal_not_enabled",
            "not_paired",
            "sdk_not_initialised",
            "bluetooth_permission",
            "no_reader_paired",
            "sumup_account_missing",
            "reader_settings_off",
            "not_signed_in",
        )
    }
}
