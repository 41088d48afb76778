// Start program for the two test stand-ins (OidcStandIn and SyncServer): starts both on
// 127.0.0.1 with free ports, prints the connection settings to enter in the app, and runs until
// the process is stopped (Ctrl-C / SIGTERM). Compiled with the tests only, never into the app.
package cn.teltefen.skuld.stubs

import java.util.concurrent.CountDownLatch

/**
 * Options (all optional): `--client-id ID` (default `skuld`), `--user SUB` (default `demo`),
 * `--page-size N` (default 500), `--ttl SECONDS` id_token lifetime (default 3600).
 */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
    val clientId = opts["--client-id"] ?: "skuld"
    val sub = opts["--user"] ?: "demo"
    val pageSize = opts["--page-size"]?.toInt() ?: 500
    val ttl = opts["--ttl"]?.toLong() ?: 3600L

    val oidc = OidcStandIn(clientId, StubUser(sub = sub, name = "Demo User"), ttl).start()
    val sync = SyncServer(pageSize).start()
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        sync.close()
        oidc.close()
        done.countDown()
    })
    println("server_url=${sync.baseUrl}")
    println("issuer=${oidc.issuer}")
    println("client_id=$clientId")
    System.out.flush()

    // Runs until the shutdown hook above closes both and releases the latch.
    done.await()
}
