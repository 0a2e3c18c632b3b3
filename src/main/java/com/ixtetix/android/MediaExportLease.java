/*
 * Acts as a revocable permission for a media export. It stays valid only while the source reports
 * active, the epoch is unchanged since construction and the clock is before the deadline.
 */
package com.ixtetix.android;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Lease медиа-экспорта: действует, пока источник активен, epoch не сменился
 * и срок не истёк.
 */
final class MediaExportLease implements BooleanSupplier{
    final LongSupplier currentEpoch;
    final long epoch;
    final long deadline;
    final LongSupplier now;
    final BooleanSupplier active;
    /**
     * The epoch is captured once here, so any later epoch change invalidates this lease for good.
     */
    MediaExportLease(LongSupplier currentEpoch,long deadline,LongSupplier now,BooleanSupplier active){this.currentEpoch=currentEpoch;epoch=currentEpoch.getAsLong();this.deadline=deadline;this.now=now;this.active=active;}
    /**
     * The deadline is exclusive: the lease fails when now equals the deadline.
     */
    @Override public boolean getAsBoolean(){return active.getAsBoolean()&&currentEpoch.getAsLong()==epoch&&now.getAsLong()<deadline;}
}
