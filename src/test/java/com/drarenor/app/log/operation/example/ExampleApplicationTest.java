/*
 * Runs the example's main with a name, an empty name and a property option. It then checks the
 * printed greeting, the refusal and both log rows, and that the option was never greeted.
 */
package com.drarenor.app.log.operation.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

	@Test
	void printsARowForEachName(CapturedOutput output) throws Exception {
		// The empty string counts as a name and is refused, which yields the row with an error
		// message.
		ExampleApplication.main(new String[] { "alice", "", "--dap.dwlog.operation.writer.thread.core-pool-size=2" });
		assertThat(output.getOut()).contains("Hello alice", "refused: name is empty", "greet | [alice] |",
				"greet | [] |", "| java.lang.IllegalArgumentException: name is empty").doesNotContain("Hello --");
	}

}
