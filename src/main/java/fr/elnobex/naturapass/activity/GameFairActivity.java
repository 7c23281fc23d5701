/*
 * Plays a timed sequence that fades between two pictures and then closes itself, unless the user
 * acts first. startAnimation chains the fades through animator end listeners and Handler delays. A
 * shared listener blinks a button after each fade of picture one. Tapping a picture returns
 * RESULT_OK only when connected; the close area and the end of the sequence finish without setting
 * a result.
 */
package fr.elnobex.naturapass.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.ConnectivityUtils;

import java.util.ArrayList;

public class GameFairActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Milliseconds per cross-fade. The later sets impose it through setDuration, which overrides
     * their child animators' own durations.
     */
    private static final int TIME_CHANGE_FRAME = 500;
    /**
     * Hold time in milliseconds before each fade and before the final finish(), so the sequence
     * lasts 5000+500+5000+500+5000+500+5000 = 21500 ms.
     */
    private static final int TIME_IN_FRAME = 5000;
    /**
     * Length of each half of a blink, so one fade-out plus fade-in lasts 400 ms.
     */
    private static final int TIME_BLINK = 200;
    private RelativeLayout rl_close;
    private RelativeLayout rl_pic1;
    private RelativeLayout rl_pic2;
    /**
     * Blinks per trigger. blinkCount is reset to 0 each time the blink listener fires, so every
     * trigger gives three blinks.
     */
    private int numOfBlinks = 3;
    private int blinkCount = 0;

    private ImageButton btBlink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partners_adv);
        rl_pic1 = (RelativeLayout) findViewById(R.id.rl_pic1);
        rl_pic2 = (RelativeLayout) findViewById(R.id.rl_pic2);
        rl_close = (RelativeLayout) findViewById(R.id.close);
        btBlink = (ImageButton) findViewById(R.id.bt_blink);
        rl_pic1.setOnClickListener(this);
        rl_pic2.setOnClickListener(this);
        rl_close.setOnClickListener(this);

        startAnimation();
    }

    /**
     * The same animator objects are reused across the steps. Their own listeners therefore fire on
     * every run: fadePic1To0 ends twice and fadePic1To1 once.
     */
    public void startAnimation() {

        final ObjectAnimator fadePic1To1 = ObjectAnimator.ofFloat(rl_pic1, "alpha", 0f, 1f);
        final ObjectAnimator fadePic1To0 = ObjectAnimator.ofFloat(rl_pic1, "alpha", 1f, 0f);
        // Only this animator needs its own duration, because the first set does not set one.
        fadePic1To0.setDuration(TIME_CHANGE_FRAME);
        final ObjectAnimator fadePic2To1 = ObjectAnimator.ofFloat(rl_pic2, "alpha", 0f, 1f);
        final ObjectAnimator fadePic2To0 = ObjectAnimator.ofFloat(rl_pic2, "alpha", 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        // after(long) delays the start, so picture one holds for 5000 ms and fades out between
        // 5000 and 5500 ms.
        animatorSet.play(fadePic1To0).after(TIME_IN_FRAME);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Delay 5s
                Handler h = new Handler();
                // Handler() binds to the looper of the thread delivering the animator callback, so
                // each posted step runs on that same thread.
                h.postDelayed(new Runnable() {
                    public void run() {
                        final AnimatorSet animatorSet = new AnimatorSet();
                        ArrayList<Animator> viewAnimList = new ArrayList<Animator>();
                        // Second step, at about 10500 ms: picture two fades out while picture one
                        // fades back in.
                        viewAnimList.add(fadePic2To0);
                        viewAnimList.add(fadePic1To1);

                        animatorSet.setDuration(TIME_CHANGE_FRAME);
                        animatorSet.playTogether(viewAnimList);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    public void run() {
                                        AnimatorSet animatorSet = new AnimatorSet();
                                        ArrayList<Animator> viewAnimList = new ArrayList<Animator>();
                                        // Third step, at about 16000 ms: the reverse swap.
                                        viewAnimList.add(fadePic1To0);
                                        viewAnimList.add(fadePic2To1);

                                        animatorSet.setDuration(TIME_CHANGE_FRAME);
                                        animatorSet.playTogether(viewAnimList);
                                        animatorSet.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                Handler h = new Handler();
                                                h.postDelayed(new Runnable() {
                                                    public void run() {
                                                        // Ends the activity about 21500 ms after
                                                        // startAnimation, with no result set.
                                                        finish();
                                                    }
                                                }, TIME_IN_FRAME);
                                            }
                                        });

                                        animatorSet.start();
                                    }
                                }, TIME_IN_FRAME);

                            }
                        });

                        animatorSet.start();
                    }
                }, TIME_IN_FRAME);

            }
        });
        animatorSet.start();

        AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                blinkCount = 0;
                long singleBlinkDuration = TIME_BLINK;
                // Single-value ofFloat starts from the button's current alpha, so each blink goes
                // to transparent and back to opaque.
                final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(btBlink, "alpha", 0f);
                final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(btBlink, "alpha", 1f);
                final AnimatorSet blinkAnim = new AnimatorSet();
                blinkAnim.playSequentially(fadeOut, fadeIn);
                blinkAnim.setDuration(singleBlinkDuration);
                blinkAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        blinkCount++;
                        // Restarts the same set while the count is below three: after counts 1 and
                        // 2 it restarts, and at count 3 it stops.
                        if (blinkCount < numOfBlinks) {
                            blinkAnim.start();
                        }
                    }
                });
                blinkAnim.start();
            }
        };
        // Blinks therefore start at about 5500, 11000 and 16500 ms, when the picture-one fades
        // end.
        fadePic1To1.addListener(adapter);
        fadePic1To0.addListener(adapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.rl_pic1:
            case R.id.rl_pic2:
                // RESULT_OK is set only on this connected path. When offline, a toast shows and
                // the activity stays open.
                if (ConnectivityUtils.isConnected(this)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(getString(R.string.no_internet));
                }
                break;

            default:
                break;
        }
    }

}
