package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * One time value of the NTP time and timing policy extensions. Its inner structure is not
 * interpreted; the sequence is kept, printed and encoded as it is.
 */
public class NtpTimeValue extends Asn1Value {
	private final Asn1Sequence sequence;

	public NtpTimeValue(Asn1Sequence sequence) throws ParseException {
		// A null sequence fails here at offset 0, so writeTo and print can use the field without
		// checks.
		if (null == sequence)
			throw new ParseException("NTP time value missing", 0);
		this.sequence = sequence;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		sequence.writeTo(out);
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		return sequence.print(indent, indentFirst);
	}
}
