/*
 * Picks the message for each progress state and drives the ConnectingView animation. onLeave keeps
 * the animation going when the next state is another progress state, so one sweep can span several
 * states.
 */
package com.bridera.wifi;

import com.betterlife.wifi.R;
import com.raltara.ui.view.wifianimview.ConnectingView;

/**
 * Header view shared by scanning (1), connecting (4, 9) and verifying (5): ConnectingView sweeps
 * until state 5 lets it finish, which sends event 5.
 */
public class ProgressStateView extends HeaderStateView {

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_progress;
    }

    private ConnectingView connectingView() {
        return view.findViewById(R.id.connecting_view);
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        // Any state other than 1, 4, 5 and 9 leaves both the text and the animation as they are.
        switch (state) {
            case 1:
                setText(context.getString(R.string.header_scanning));
                connectingView().startSweep();
                break;
            case 4:
            case 9:
                setText(context.getString(R.string.header_connecting, nameOf(wifi), index, total));
                connectingView().startSweep();
                break;
            case 5:
                setText(context.getString(R.string.header_verifying, nameOf(wifi)));
                // The sweep is allowed to finish instead of being stopped, and event 5 is sent
                // only from the animation's end callback, so whatever handles that event runs
                // after the animation has ended.
                connectingView().finishSweep(new ConnectingView.AnimationEndListener() {
                    @Override
                    public void onFinish() {
                        sendEvent(5, 0);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onLeave(int nextState) {
        // When moving to another progress state, stop is skipped, so the sweep started in state 4
        // is not cut off on the way to 9 or 5.
        if (nextState != 1 && nextState != 4 && nextState != 5 && nextState != 9) {
            connectingView().stop();
        }
    }

    @Override
    public void release() {
        // Stops the animation whatever the state, unlike onLeave.
        connectingView().stop();
    }
}
