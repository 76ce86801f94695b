/*
 * Takes no arguments, so a lambda can implement it.
 */
package jp.gr.java_conf.siranet.facejudge;

/**
 * 処理の1段が次に進まずに終わった時に呼ばれる
 */
public interface StepCallback {
    void onDone();
}
