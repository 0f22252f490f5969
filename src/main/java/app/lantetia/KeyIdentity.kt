package app.lantetia

class KeyIdentity(
    val deviceGeneration: Int,
    val ownerId: String,
    val deviceId: String,
    val clientInstallId: String,
) {
    // One "name:value\n" line per field, named as the channel arguments are.
    fun transcript(): String =
        "owner_id:$ownerId\n" +
            "device_id:$deviceId\n" +
            "client_install_id:$clientInstallId\n" +
            "device_generation:$deviceGeneration\n"
}
