/*
 * Implements v7 by calling into an o5_2 service and the u7 that service.I() returns when the
 * object is built. Most methods go straight to that cached u7. The exceptions are e, which calls
 * service.I() again on each use, and s and zzr, which pass their string together with
 * service.b().b(), read at call time, to service.y(). zzb reads its value from service.N().r0().
 */
package analytics.proxy;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import l3.o5_2;
import l3.u7;

import m2.j_2;

/**
 * 直接调用测量服务的 v7 实现。
 */
public final class MeasurementSession extends AbstractMeasurement {

    public final o5_2 service;
    public final u7 events;

    public MeasurementSession(o5_2 service) {
        super(null);
        j_2.j(service);
        this.service = service;
        // Fetched once and reused by the other methods; e is the only method that asks service.I()
        // again.
        this.events = service.I();
    }

    @Override
    public final List a(String str, String str2) {
        return this.events.c0(str, str2);
    }

    @Override
    public final Map b(String str, String str2, boolean z) {
        return this.events.d0(str, str2, z);
    }

    @Override
    public final void c(Bundle bundle) {
        this.events.E(bundle);
    }

    @Override
    public final void d(String str, String str2, Bundle bundle) {
        this.events.s(str, str2, bundle);
    }

    @Override
    public final void e(String str, String str2, Bundle bundle) {
        this.service.I().n(str, str2, bundle);
    }

    @Override
    public final void s(String str) {
        // The second argument is read from service.b().b() on every call, not cached; zzr follows
        // the same pattern but calls l instead of k.
        this.service.y().k(str, this.service.b().b());
    }

    @Override
    public final int zza(String str) {
        // T is called for its effect only, and the method returns 25 for any input.
        this.events.T(str);
        return 25;
    }

    @Override
    public final long zzb() {
        return this.service.N().r0();
    }

    @Override
    public final String zzh() {
        return this.events.Y();
    }

    @Override
    public final String zzi() {
        return this.events.Z();
    }

    @Override
    public final String zzj() {
        return this.events.a0();
    }

    @Override
    public final String zzk() {
        return this.events.Y();
    }

    @Override
    public final void zzr(String str) {
        this.service.y().l(str, this.service.b().b());
    }

}
