package unnamed;

/**
 * Stand-in for the SMS billing service. It sends nothing and always answers unpaid; only a test
 * may set answerPaid to get a paid answer.
 */
class MessageSender {
	/** 0 while no answer has come, 1 paid, 2 not paid. */
	static int answer;
	/** Touched only by tests. */
	static boolean answerPaid;

	static void clearState() {
		answer = 0;
	}

	/** Asks to pay for PurchaseScreen.itemIndex; the answer arrives in answer. */
	static void send() {
		answer = answerPaid ? 1 : 2;
	}
}
