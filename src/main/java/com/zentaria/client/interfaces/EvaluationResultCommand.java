/*
 * Builds an EVALUATION_RESULT command on the nonblocking channel. If an error message is given,
 * only errorMsg is sent; otherwise the real and imaginary output arrays are sent.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;

public class EvaluationResultCommand extends ClientBridgeCommand {

	public EvaluationResultCommand(double[] outputReal, double[] outputImag, String errorMsg) {
		super(CommandType.EVALUATION_RESULT);

		if (errorMsg != null) {
			addParameter("errorMsg", errorMsg);
		} else {
			addParameter("outputReal", outputReal);
			addParameter("outputImag", outputImag);
		}
	}

	@Override
	public Channel getLogicalCommunicationChannel() {
		return Channel.NONBLOCKING;
	}
}
