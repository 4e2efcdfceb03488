package stubs.server;

/**
 * Stands in for the catalogue server's refusals: a request the server answers with an HTTP error
 * status and a reason phrase, which the app shows as the reason.
 */
public class Refusal extends Exception {

	private static final long serialVersionUID = 1L;

	public final int status;

	public Refusal(int status, String reason) {
		super(reason);
		this.status = status;
	}
}
