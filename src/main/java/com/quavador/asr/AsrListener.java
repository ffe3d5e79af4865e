/*
 * Receives callbacks from the ASR engine thread and turns them into processor messages and state
 * changes. Each callback holds processor.lock. Errors and results only act in the states where a
 * recognition can be in progress; otherwise they are reported as invalid.
 */
package com.quavador.asr;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.BaseProcessor.MessageType;
import com.quavador.BaseProcessor.ProcessorState;
import com.quavador.common.AppLogger;

public final class AsrListener {
	/** asrProcessor引用*/
	private AsrProcessor processor;

	public final void onError(AIError error) {
		synchronized (processor.lock) {
			// 70920: 资源缺失
			if (error.getErrId() == 70920) {
				processor.sendMessage(MessageType.MSG_ERROR, error);
			} else {
				
				// In NEWED or IDLE no recognition is running, so the error is reported as an
				// invalid state and not sent on.
				if(processor.state == ProcessorState.STATE_NEWED
						|| processor.state == ProcessorState.STATE_IDLE){
					processor.reportInvalidState("on error");
				}else{
					AppLogger.warn(AsrProcessor.TAG, error.toString());

					// 如果正在录音，则停止录音
					if (processor.vadParams != null && processor.vadParams.isRecordEnabled()) {
						// The VAD kernel is stopped only when recording through VAD was enabled
						// for this session.
						processor.vadThread.stopKernel();
					}
					processor.unregisterRecorder(processor);
					processor.sendMessage(MessageType.MSG_ERROR, error);
					processor.cancelNoSpeechTimer();
					processor.cancelMaxSpeechTimer();
					// Timers are cancelled and the state goes back to NEWED, so start can be
					// called again.
					processor.transferState(ProcessorState.STATE_NEWED);
				}
			}
		}
	}

	public final void onResult(AIResult aiResult) {

		synchronized (processor.lock) {

			// WAITING is accepted because results keep arriving after stop, until the final one.
			if (processor.state == ProcessorState.STATE_RUNNING
					|| processor.state == ProcessorState.STATE_WAITING) {
				// MSG_RESULTS
				AppLogger.debug(AsrProcessor.TAG, "result : " + aiResult.toString());
				processor.sendMessage(MessageType.MSG_RESULTS, aiResult);

				// 识别状态
				if (aiResult.isLast()) {
					processor.transferState(ProcessorState.STATE_NEWED);
					// 识别完成，释放麦克风
					processor.unregisterRecorder(processor);
				}
			} else {
				processor.reportInvalidState("result");
			}
		}
	}

	public final void onInit() {
		AppLogger.info(AsrProcessor.TAG, "MyAsrThreadListener onInit : 0");
		// Joins the init barrier with code 0. This blocks the calling thread until every engine
		// thread has reported.
		processor.awaitInit(0);
	}

	AsrListener(AsrProcessor processor) {
		this.processor = processor;
	}

}
