package uk.landator.kiosk.payments

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import uk.landator.kiosk.payments.domain.AuthorisationProbe
import uk.landator.kiosk.payments.domain.CollectRequest
import uk.landator.kiosk.payments.domain.PaymentHandle
import uk.landator.kiosk.payments.domain.ProviderCapability
import uk.landator.kiosk.payments.domain.ProviderId
import uk.landator.kiosk.payments.domain.ReaderIdentity
import uk.landator.kiosk.payments.domain.TapPhase
import uk.landator.kiosk.payments.domain.TapUpdate

/**
 * The kiosk's single surface for card payments.
 *
 * The router decides which collector drives the reader in front of the tablet, and a
 * payload set up for a different provider than the reader's fails loudly rather than
 * being charged anyway.
 */
object PaymentRouter {

  private const val TAG = "BarakahPaymentRouter"

  private val main = Handler(Looper.getMainLooper())

  /**
   * Stays empty until initialise() runs, so an earlier collect() is rejected with
   * sdk_not_initialised.
   */
  private var collectors: List<CardPresentCollector> = emptyList()

  @Volatile
  private var activeCollector: CardPresentCollector? = null
  @Volatile
  private var activeRequestId: String? = null

  /** Why card payments could not fully start, or null when every provider started. */
  @Volatile
  var initError: String? = null
    private set

  /** UI sink for tap updates. */
  @Volatile
  var listener: ((TapUpdate) -> Unit)? = null

  /** True if any built-in provider reports that this is its isolated process. */
  fun isInIsolatedProviderProcess(application: Application): Boolean =
    ProviderCatalog.collectors().any {
      // A provider that throws while checking counts as not isolated.
      runCatching { it.isInIsolatedProviderProcess(application) }.getOrDefault(false)
    }

  /**
   * Call once from Application.onCreate().
   *
   * A failure on one provider must not keep the others from starting; failures are
   * collected into [initError].
   */
  fun initialise(application: Application) {
    DeviceTokenStore.get(application.applicationContext)

    collectors = ProviderCatalog.collectors()
    if (collectors.isEmpty()) {
      val msg = "This build contains no card payment providers."
      initError = msg
      Log.e(TAG, msg)
      return
    }

    val failures = mutableListOf<String>()
    for (collector in collectors) {
      try {
        collector.onApplicationCreate(application)
      } catch (t: Throwable) {
        // Falls back to the exception's class name when it has no message.
        failures += "${collector.provider.displayName}: ${t.message ?: t.javaClass.simpleName}"
        Log.e(TAG, "${collector.provider.wire} failed to start", t)
      }
    }
    // Reset to null when every provider starts. Otherwise the failures are joined as "Name:
    // message; Name: message".
    initError = if (failures.isEmpty()) null else failures.joinToString("; ")
  }

  /** Hand the current Activity host to every collector. */
  fun attachActivityHost(host: PaymentActivityHost) {
    for (c in collectors) {
      // Best effort: a collector that throws here is skipped.
      runCatching { c.attachActivityHost(host) }
    }
  }

  /** Let a provider's checkout sheet finish. True if any provider claimed the result. */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
    collectors.any { runCatching { it.onActivityResult(requestCode, resultCode, data) }.getOrDefault(false) }

  // -----------------------------------------------------------------------------
  // Capability / discovery
  // -----------------------------------------------------------------------------

  /** What the tablet can currently do, for every provider built into this APK. */
  fun capabilities(): List<ProviderCapability> {
    // One entry per ProviderId in enum order, including providers not built into this APK.
    return ProviderId.entries.map { id ->
      val collector = collectors.firstOrNull { it.provider == id }
      if (collector == null) {
        ProviderCapability(
          provider = id,
          installed = false,
          available = false,
          reason = "not_installed",
          message = "This build of the app does not include ${id.displayName} support.",
          reader = null,
        )
      } else {
        runCatching { collector.capability() }.getOrElse { t ->
          ProviderCapability(
            provider = id,
            installed = true,
            available = false,
            reason = "adapter_error",
            message = t.message ?: "The ${id.displayName} adapter failed to answer.",
            reader = null,
          )
        }
      }
    }
  }

  /**
   * If two collectors share a provider, the first in the catalog wins.
   */
  fun collectorFor(provider: ProviderId): CardPresentCollector? =
    collectors.firstOrNull { it.provider == provider }

  /** Every reader any collector can see, sorted most-preferred first. */
  fun visibleReaders(): List<ReaderIdentity> {
    // Collectors that throw or see no reader are skipped. The sort is stable, so readers with
    // equal preference keep catalog order.
    return collectors
      .mapNotNull { c -> runCatching { c.detectReader() }.getOrNull() }
      .sortedByDescending { it.preference }
  }

  /** The reader the tablet will take a card on, or null. */
  fun selectedReader(): ReaderIdentity? = visibleReaders().firstOrNull()

  /** The capability the UI should describe as "this tablet". */
  fun headlineCapability(): ProviderCapability {
    val all = capabilities()
    // Prefer a provider that can actually take a payment right now.
    all.firstOrNull { it.available }?.let { return it }
    // Otherwise report an installed one, preferably with a reader, so the UI can say why.
    val installed = all.filter { it.installed }
    if (installed.isEmpty()) {
      // With nothing installed, STRIPE is reported only as a placeholder id, with installed and
      // available both false.
      return ProviderCapability(
        provider = ProviderId.STRIPE,
        installed = false,
        available = false,
        reason = "sdk_not_initialised",
        message = initError ?: "This build of the app cannot take card payments.",
        reader = null,
      )
    }
    // Prefers an installed provider that sees a reader. Otherwise it takes the first installed
    // one.
    return installed.firstOrNull { it.reader != null } ?: installed.first()
  }

  // -----------------------------------------------------------------------------
  // Collect
  // -----------------------------------------------------------------------------

  /** Start a tap. Main thread. */
  fun collect(rawPayload: String, amountPence: Long, requestId: String) {
    assertMain()
    // A blank id gets no update at all, since every update is keyed by request id.
    if (requestId.isBlank()) return

    // One tap at a time. The rejection goes to the new id and leaves the active tap untouched.
    if (activeRequestId != null) {
      reject(requestId, "Another card tap is already in progress.", "busy")
      return
    }
    if (collectors.isEmpty()) {
      reject(requestId, initError ?: "This build of the app cannot take card payments.", "sdk_not_initialised")
      return
    }
    if (rawPayload.isBlank()) {
      reject(requestId, "No payment was supplied for this tap.", "missing_client_secret")
      return
    }

    val reader = selectedReader()
    if (reader == null) {
      val cap = headlineCapability()
      reject(requestId, cap.message ?: "No card reader is available on this tablet.", cap.reason ?: "no_reader")
      return
    }

    val collector = collectorFor(reader.provider)
    if (collector == null) {
      reject(
        requestId,
        "This build of the app cannot drive the ${reader.provider.displayName} reader on this tablet.",
        "not_installed",
        reader = reader,
      )
      return
    }

    val handle = resolveHandle(rawPayload, collector)
    if (handle == null) {
      Log.w(TAG, "payload does not match reader provider ${reader.provider.wire}")
      reject(
        requestId,
        "This payment was set up for a different card reader. Please ask a volunteer.",
        "reader_provider_mismatch",
        reader = reader,
      )
      return
    }

    // A capability call that throws is treated as not ready, with a generic message and reason.
    val cap = runCatching { collector.capability() }.getOrNull()
    if (cap == null || !cap.available) {
      reject(requestId, cap?.message ?: "The card reader is not ready.", cap?.reason ?: "provider_unavailable", reader)
      return
    }

    // Set before calling the collector, so a terminal update delivered synchronously inside
    // collect() still clears the busy state instead of leaving it stuck.
    activeRequestId = requestId
    activeCollector = collector
    Log.i(TAG, "collect $requestId for ${amountPence}p via ${reader.provider.wire}/${reader.readerKey}")

    try {
      collector.collect(
        CollectRequest(
          requestId = requestId,
          amountPence = amountPence,
          handle = handle,
          reader = reader,
        )
      ) { update -> onCollectorUpdate(requestId, reader, update) }
    } catch (t: Throwable) {
      // A collector that throws while starting frees the busy state and fails this tap.
      if (activeRequestId == requestId) {
        activeRequestId = null
        activeCollector = null
      }
      reject(requestId, t.message ?: "The card reader failed to start.", "adapter_error", reader)
    }
  }

  /** Best-effort cancel of the active tap. */
  fun cancel() {
    assertMain()
    // Does not clear the active request. Only a terminal update from the collector does that.
    activeCollector?.let { runCatching { it.cancel() } }
  }

  /**
   * Let every provider connect to its reader now, so that the take does not start cold.
   *
   * Skipped while a tap is in progress; failures are ignored here.
   */
  fun preconnect() {
    assertMain()
    if (activeRequestId != null) return
    for (c in collectors) runCatching { c.preconnect() }
  }

  /**
   * What each provider can authorise, reported for every collector. A collector that
   * throws is reported as not authorised, with the error as its message.
   */
  fun probeAuthorisations(): List<AuthorisationProbe> =
    collectors.map { c ->
      runCatching { c.probeAuthorisation() }.getOrElse { t ->
        AuthorisationProbe(c.provider, false, false, t.message ?: "The ${c.provider.displayName} adapter threw while checking.")
      }
    }

  // -----------------------------------------------------------------------------
  // Internals
  // -----------------------------------------------------------------------------

  private fun resolveHandle(rawPayload: String, collector: CardPresentCollector): PaymentHandle? {
    // A typed envelope takes precedence over the collector's own parsing. A legacy payload that
    // makes the collector throw counts as a mismatch.
    val typed = PaymentHandle.parse(rawPayload)
    if (typed != null) {
      // The reader's provider and the handle's provider must agree; when they do not,
      // the payment is refused rather than charged through the wrong provider.
      return if (typed.provider == collector.provider) typed else null
    }
    // No typed envelope: let the collector try to read the raw payload itself.
    return try {
      collector.adoptLegacyPayload(rawPayload)
    } catch (t: Throwable) {
      null
    }
  }

  /**
   * Updates are checked against the active request only while one is set. Once a terminal update
   * has cleared it, any later update passes through. Example: an update for "r1" arriving while
   * "r2" is active is dropped.
   */
  private fun onCollectorUpdate(requestId: String, reader: ReaderIdentity, update: TapUpdate) {
    // A late callback for a tap that is no longer ours must not unwind the current tap.
    if (activeRequestId != null && update.requestId != activeRequestId) {
      Log.w(TAG, "ignoring stale update for ${update.requestId}")
      return
    }
    // Fills in provider and reader key from the reader chosen at collect time when the collector
    // leaves them null, so the UI always learns which reader was used.
    val stamped = update.copy(
      provider = update.provider ?: reader.provider,
      readerKey = update.readerKey ?: reader.readerKey,
    )
    // Clears the busy state only for the request this callback was registered for, so a terminal
    // update for some other id cannot free a running tap.
    if (stamped.isTerminal && stamped.requestId == requestId) {
      activeRequestId = null
      activeCollector = null
    }
    emit(stamped)
  }

  private fun reject(
    requestId: String,
    message: String,
    reason: String,
    reader: ReaderIdentity? = null,
  ) {
    emit(
      TapUpdate(
        requestId = requestId,
        phase = TapPhase.FAILED,
        message = message,
        reason = reason,
        provider = reader?.provider,
        readerKey = reader?.readerKey,
      )
    )
  }

  private fun emit(update: TapUpdate) {
    // The listener is always invoked on the main thread: inline when already there, otherwise
    // posted. A posted update reads the listener when it runs, not when it is posted.
    if (Looper.myLooper() == Looper.getMainLooper()) listener?.invoke(update)
    else main.post { listener?.invoke(update) }
  }

  private fun assertMain() {
    // Throws IllegalStateException off the main thread.
    check(Looper.myLooper() == Looper.getMainLooper()) { "PaymentRouter must be called on the main thread" }
  }
}
