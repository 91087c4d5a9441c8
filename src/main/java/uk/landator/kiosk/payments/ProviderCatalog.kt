package uk.landator.kiosk.payments

/**
 * The provider adapters that are linked into this APK.
 *
 * There are none, so [PaymentRouter] is told that nothing is installed.
 */
object ProviderCatalog {

  /** Every adapter built into this APK. Empty, as noted above. */
  fun collectors(): List<CardPresentCollector> = emptyList()
}
