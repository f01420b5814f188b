// Stand-in for the device's VPN interface: Robolectric has none.
package com.belvetec.ang.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** establish() отдаёт читающий конец канала вместо tun. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}
