/*
 * Starts the stand-ins for the remote book site and the Discuz forum (BookSiteStub, ForumStub) for
 * the start command. Ports: args[0] (book site, default 18080) and args[1] (forum, default 18081).
 */
package stubs;

public final class StubMain {
    public static void main(String[] args) throws Exception {
        BookSiteStub books = BookSiteStub.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        ForumStub forum = ForumStub.start(args.length > 1 ? Integer.parseInt(args[1]) : 18081);
        System.out.println("book site " + books.origin());
        System.out.println("forum " + forum.origin());
        Thread.currentThread().join();
    }
}
