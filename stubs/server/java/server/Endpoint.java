package server;

/** Answers the requests of one path. */
public interface Endpoint {
	Reply handle(Request request) throws Exception;
}
