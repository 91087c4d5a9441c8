package uk.landator.kiosk.payments

import android.app.Application
import android.content.Intent
import uk.landator.kiosk.payments.domain.AuthorisationProbe
import uk.landator.kiosk.payments.domain.CollectRequest
import uk.landator.kiosk.payments.domain.PaymentHandle
import uk.landator.kiosk.payments.domain.ProviderCapability
import uk.landator.kiosk.payments.domain.ProviderId
import uk.landator.kiosk.payments.domain.ReaderIdentity
import uk.landator.kiosk.payments.domain.TapUpdate

/**
 * One provider's adapter, as [PaymentRouter] drives it. [ProviderCatalog] lists the adapters
 * linked into the APK.
 */
interface CardPresentCollector {

    /** The provider this adapter drives. */
    val provider: ProviderId

    /** True when this process is the provider's own isolated process. */
    fun isInIsolatedProviderProcess(application: Application): Boolean

    /** Called once from Application.onCreate(); may throw when the provider cannot start. */
    fun onApplicationCreate(application: Application)

    fun attachActivityHost(host: PaymentActivityHost)

    /** True when the result belonged to this provider. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun capability(): ProviderCapability

    /** The reader this adapter can see, or null. */
    fun detectReader(): ReaderIdentity?

    /** Reads a payload that is not a typed [PaymentHandle]; null when it is not this provider's. */
    fun adoptLegacyPayload(rawPayload: String): PaymentHandle?

    /** Starts a tap; [onUpdate] receives every update until a terminal one. */
    fun collect(request: CollectRequest, onUpdate: (TapUpdate) -> Unit)

    fun cancel()

    fun preconnect()

    fun probeAuthorisation(): AuthorisationProbe

    /** Extra lines for the diagnostics screen, as key and detail. */
    fun diagnosticNotes(): List<Pair<String, String>>
}
