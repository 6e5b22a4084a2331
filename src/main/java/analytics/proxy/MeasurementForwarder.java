/*
 * Wraps another v7 and passes every interface call, with its arguments unchanged, to that wrapped
 * instance, returning whatever it returns. The constructor hands the argument to j_2.j and then
 * stores it, so each call made afterwards reaches the same delegate object.
 */
package analytics.proxy;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import l3.v7;

import m2.j_2;

/**
 * 把所有调用转发给被包装的 v7 实例。
 */
public final class MeasurementForwarder extends AbstractMeasurement {

    /**
     * Set once in the constructor and final, so the forwarding target never changes for the life
     * of this object.
     */
    public final v7 delegate;

    public MeasurementForwarder(v7 measurement) {
        // The superclass constructor ignores its tag, so null is passed.
        super(null);
        j_2.j(measurement);
        delegate = measurement;
    }

    /**
     * Each override below has the same form: it calls the same-named method on delegate and adds
     * no caching or extra logic.
     */
    @Override
    public final List a(String str, String str2) {
        return delegate.a(str, str2);
    }

    @Override
    public final Map b(String str, String str2, boolean z) {
        return delegate.b(str, str2, z);
    }

    @Override
    public final void c(Bundle bundle) {
        delegate.c(bundle);
    }

    @Override
    public final void d(String str, String str2, Bundle bundle) {
        delegate.d(str, str2, bundle);
    }

    @Override
    public final void e(String str, String str2, Bundle bundle) {
        delegate.e(str, str2, bundle);
    }

    @Override
    public final void s(String str) {
        delegate.s(str);
    }

    @Override
    public final int zza(String str) {
        return delegate.zza(str);
    }

    @Override
    public final long zzb() {
        return delegate.zzb();
    }

    @Override
    public final String zzh() {
        return delegate.zzh();
    }

    @Override
    public final String zzi() {
        return delegate.zzi();
    }

    @Override
    public final String zzj() {
        return delegate.zzj();
    }

    @Override
    public final String zzk() {
        return delegate.zzk();
    }

    @Override
    public final void zzr(String str) {
        delegate.zzr(str);
    }

}
