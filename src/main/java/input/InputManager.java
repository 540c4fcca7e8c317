/*
 * Reduces a single-pointer MotionEvent stream to Listener calls. A down resets the moved flag. A
 * move reports the change since the previous event. An up always reports onUp, followed by onTap
 * if nothing moved since the down. The previous position is kept across calls in lastX and lastY.
 */
package input;

import android.view.MotionEvent;

import app.display.Callback;
import math.Vector2;

/**
 * Turns touch events into gestures: down, scroll by the movement since the last event, up, and tap
 * when the finger did not move.
 */
public class InputManager implements Callback {
    /**
     * Only onDown, onScroll, onUp and onTap are called here, and their return values are ignored.
     */
    public interface Listener {
        boolean onDown(float x, float y, int pointer, int button);

        boolean onPinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2);

        boolean onScroll(float x, float y, float deltaX, float deltaY);

        boolean onTap(float x, float y, int pointer);

        boolean onUp(float x, float y, int pointer, int button);

        boolean onDoubleTap(float x, float y);

        boolean onLongPress(float x, float y);

        boolean onFling(float x, float y, int pointer, int button);

        void onCancel();
    }

    private final Listener listener;
    /**
     * Updated after every event, whatever its action, so the first move after a down measures from
     * the down's position.
     */
    private float lastX, lastY;
    private boolean moved = false;

    public InputManager(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // getX and getY without an index read the first pointer, even when the action belongs to
        // another one.
        float x = event.getX(), y = event.getY();
        int pointer = event.getPointerId(event.getActionIndex());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                listener.onDown(x, y, pointer, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: after (400, 240), a move to (410, 240) calls onScroll(410, 240, 10, 0);
                // a move to the same spot is ignored and does not set moved.
                if (x != lastX || y != lastY) {
                    moved = true;
                    listener.onScroll(x, y, x - lastX, y - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
                listener.onUp(x, y, pointer, 0);
                // Any move that changed the position since the down rules out the tap.
                if (!moved) {
                    listener.onTap(x, y, pointer);
                }
                break;
        }
        lastX = x;
        lastY = y;
    }
}
