/*
 * Pure state machine for the press-and-hold gesture: down starts pressing, threshold turns a 200
 * ms press into holding with START, move switches between holding, cancelling and locked at 70 dp
 * offsets, and up or stop map the final state to the action the composer runs.
 */
package com.ixtetix.android;

/** Gesture decisions for the voice recorder without requiring an Android MotionEvent. */
final class VoiceGestureState {
    enum State { IDLE, PRESSING, HOLDING, CANCELLING, LOCKED, REVIEW }
    enum Action { NONE, OPEN_RECORDER, START, CANCEL, STOP_REVIEW }

    State state = State.IDLE;
    long pressedAt;

    Action down(long millis) {
        if (state != State.IDLE) return Action.NONE;
        state = State.PRESSING;
        pressedAt = millis;
        return Action.NONE;
    }

    Action threshold(long millis) {
        if (state != State.PRESSING || millis - pressedAt < 200L) return Action.NONE;
        state = State.HOLDING;
        return Action.START;
    }

    Action move(float horizontalDp, float verticalDp) {
        if (state != State.HOLDING && state != State.CANCELLING) return Action.NONE;
        // A left slide wins over an upward one; once LOCKED, moves are ignored because only
        // HOLDING and CANCELLING respond.
        if (horizontalDp <= -70) state = State.CANCELLING;
        else if (verticalDp <= -70) state = State.LOCKED;
        else state = State.HOLDING;
        return Action.NONE;
    }

    Action up() {
        switch (state) {
            case HOLDING:
                state = State.REVIEW;
                return Action.STOP_REVIEW;
            case CANCELLING:
                state = State.IDLE;
                return Action.CANCEL;
            case PRESSING:
                state = State.IDLE;
                return Action.OPEN_RECORDER;
            default:
                return Action.NONE;
        }
    }

    Action stop() {
        if (state != State.LOCKED && state != State.HOLDING) return Action.NONE;
        state = State.REVIEW;
        return Action.STOP_REVIEW;
    }

    Action cancel() {
        // Reports CANCEL only when something was active, so repeated cancels yield NONE.
        boolean active = state != State.IDLE;
        state = State.IDLE;
        return active ? Action.CANCEL : Action.NONE;
    }

    void reset() { state = State.IDLE; }
}
