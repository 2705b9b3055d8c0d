/*
 * Runs a foreground Android service that listens on a TCP port and handles each accepted
 * connection on its own thread. ServerThread accepts sockets and hands each one to a
 * CommunicationThread. That thread reads the first chunk to choose between a plain HTTP status
 * page (input starting "GET") and a framed "MSP" request with a length-prefixed JSON header and a
 * payload. The header's route, password and pack fields select one of four actions: store a check
 * template, return it, append and import an XML database file, or stream the database out as XML.
 * Progress reaches the UI as local broadcasts, posted through a Handler by UpdateUIThread, and
 * each JSON reply is followed by closing the socket's output stream.
 */
package com.prinetec.mercuryscales.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_NONE
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.model.server.ServerAnswer
import com.prinetec.mercuryscales.model.server.SocketHeader
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.converter.DatabaseToXml
import com.prinetec.mercuryscales.utils.converter.XmlToDatabase
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Locale

/**
 * The service is both bound and started. Unbinding calls stopSelf, and onDestroy closes the
 * listening socket, which stops new connections from being accepted.
 */
class SocketServer : Service() {

    /**
     * Returned from onBind, so a bound client in the same process gets this service instance
     * through LocalBinder.getService.
     */
    private val iBinder = LocalBinder()
    val gson = Gson()

    /**
     * This is the fixed HTTP response head for the status page. The empty line formed by the final
     * "\r\n\r\n" ends the headers. There is no Content-Length, so the client reads the body until
     * the stream is closed, which matches "Connection: close".
     */
    val http_res = "HTTP/1.1 200 OK\r\n" +
            "Content-Type: text/html; charset=UTF-8\r\n" +
            "Accept-Ranges: bytes\r\n" +
            "server:MercuryScales\r\n" +
            "Connection: close\r\n\r\n"

    /**
     * Created in onCreate, so it is bound to the looper of the thread that runs onCreate, which is
     * the main thread for a service. Socket threads post every UI broadcast and template save
     * through it instead of running them themselves.
     */
    var handler :Handler? = null
    /**
     * Assigned by ServerThread after binding the port, and closed in onDestroy.
     */
    private var serverSocket : ServerSocket? = null
    var serverThread :Thread? = null


    override fun onBind(intent: Intent): IBinder? {
        return iBinder
    }

    /**
     * The order matters. The handler must exist before any client thread posts to it, and
     * startTime must be set before the server thread starts so that the uptime counts from here.
     */
    override fun onCreate() {
        handler = Handler()
        startForeground()
        startTime = System.currentTimeMillis()
        serverThread = Thread(ServerThread())
        serverThread!!.start()
        println("SERVICE_START")
    }

    /**
     * When the last client unbinds, stopSelf ends the service, so the server only lives while
     * something stays bound to it.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        stopSelf()
        return super.onUnbind(intent)
    }

    /**
     * Closing the ServerSocket makes the blocking accept throw an IOException, and that breaks
     * ServerThread's loop. Interrupting the thread alone does not unblock accept. Client threads
     * that are already running are not stopped here.
     */
    override fun onDestroy() {
        serverSocket?.close()
        serverThread?.interrupt()
        removeNotification()
        stopSelf()
        println("SERVICE_DESTROY")
    }

    /**
     * Builds the "302" answer used when no admin password is configured (stage 1) or when the
     * password check returns null (stage 2). The stage is logged only for those two values.
     */
    private fun jsonAdminPasswordNull(stage:Int):String{
        if (stage == 1 || stage == 2) Log.v("ServerStage-->", stage.toString())

        return gson.toJson(
            ServerAnswer(
                "302",
                "Password is null (stage=$stage)"
            )
        )
    }

    /**
     * Null means no admin password is configured. Every MSP request is checked against this before
     * its route is served.
     */
    private fun getAdminPass():String?{
        return Settings.getInstance(applicationContext)!!.adminPassword
    }

    /**
     * The result has three states: true when the password matches, false when it doesn't, and
     * null, which the caller answers with the stage-2 "302" reply.
     */
    private fun checkAdminPass(pass:String):Boolean?{
        return Settings.getInstance(applicationContext)!!.rightPass(pass)
    }

    /**
     * The CHECK_UPDATE path posts this through the handler after the whole payload arrives, so the
     * save runs on the handler's thread and not on the socket thread.
     */
    fun updateCheckTemplate(input: String){
        Settings.getInstance(applicationContext)!!.saveCheckString(input)
    }

    /**
     * CHECK_GET sends this string to the client unchanged. An empty result makes the caller reply
     * with code "300" instead.
     */
    private fun getCheckSource(): String{
        return Settings.getInstance(applicationContext)!!.checkString
    }

    /**
     * Set in onCreate and read only by makeHttpResponse.
     */
    var startTime : Long = 0
    /**
     * Uptime is whole seconds, using integer division. For example, 125400 ms since startTime
     * gives 125. The HTML text is appended straight after the header block, which already ends
     * with the blank line.
     */
    fun makeHttpResponse() : ByteArray{
        val secondsUptime = ((System.currentTimeMillis()  - startTime) / 1000).toInt()
        val s =  http_res +
                "<style>body{background: #36373c;color: #4ea5ff;font-size: 22px;font-family: monospace;}</style> " +
                "MercuryScales:v1.0.31<br>" +
                "status:online<br>" +
                "uptime:" + secondsUptime.toString() + " sec"
        // Kotlin's toByteArray encodes as UTF-8 by default, which matches the charset declared in
        // the Content-Type header.
        return s.toByteArray()
    }


    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(this, "server_scoket")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle("SOCKET")
            .setContentText("SOCKET")
            .setWhen(0)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility( NotificationCompat.VISIBILITY_PUBLIC )

        return builder.build()
    }

    /**
     * Cancels the notification by the same NOTIFICATION_ID that startForeground posted it under.
     */
    private fun removeNotification() {
        getSystemService(Context.NOTIFICATION_SERVICE).run {
            this as NotificationManager

            cancel(NOTIFICATION_ID)

        }
    }
    /**
     * From Android O a notification channel must exist before a notification can be posted on it.
     * On older versions the channel id is ignored, so an empty one is passed.
     */
    private fun startForeground() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel("my_service", "My Background Service")
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(android.R.mipmap.sym_def_app_icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Creating a channel whose id already exists only updates it, so calling this on every
     * onCreate is harmless. The id is returned so the caller can pass it straight to the builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId,
            channelName, IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)

        return channelId
    }

    /**
     * The intent is ignored because the server starts in onCreate. START_STICKY asks the system to
     * recreate the service if its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }

    /**
     * Only valid inside the same process, because it hands out the service object directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): SocketServer {
            // Return this instance so clients can call public methods
            return this@SocketServer
        }
    }


    /**
     * Binds the port with a backlog of 1, so at most one pending connection waits in the queue.
     * Each accepted socket is served on a new thread, which lets several clients run at once while
     * this loop goes back to accept.
     */
    inner class ServerThread : Runnable{
        override fun run() {
            try {
                // If binding fails, the exception is only printed and serverSocket stays
                // unassigned.
                serverSocket = ServerSocket(SOCKET_PORT, 1)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            var socket: Socket? = null
            // The loop ends when the thread is interrupted or when accept throws, for example
            // after onDestroy closes the server socket.
            while (!Thread.currentThread().isInterrupted) {

                try {
                    // socket still holds the previously accepted connection at this point, so this
                    // logs the state of the last client, not a new one.
                    println("socket connected weather: " + (if (socket != null && socket.isConnected) true else false))
                    println(":::::::::::SocketServer:START_LISTEN")
                    socket = serverSocket!!.accept()
                    println(":::::::::::SocketServer:ACCEPT")

                    val communicationThread = CommunicationThread(socket)
                    val commThread = Thread(communicationThread)
                    commThread.start()

                } catch (e: IOException) {
                    println(":|:|:|: IOException")
                    e.printStackTrace()
                    break
                } catch (e: SecurityException) {
                    println(":|:|:|: SecurityException")
                    e.printStackTrace()
                    break
                }


            }
        }
    }

    /**
     * Serves exactly one client socket. The buffered input stream is wrapped in init, which runs
     * on the accepting thread before run starts on the new one.
     */
    inner class CommunicationThread(val clientSocket: Socket) : Runnable{

        private var input: BufferedInputStream? = null
        private var images: File? = null

        init {
            try {
                input = BufferedInputStream(clientSocket.inputStream)
                println("Buffered Input Stream : init complete")

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Works as a small state machine over successive reads. The first read decodes the 11-byte
         * prefix and the JSON header, then chooses the route. Later reads only append payload
         * bytes to dataStream until readDataSize reaches dataSize. The exchange then completes for
         * the upload routes.
         */
        override fun run() {

            // Reads are at most 32768 bytes. The prefix and the whole JSON header must arrive in
            // the first read, because only that read is parsed for them.
            val bytes = ByteArray(32768)
            // The cache directory holds fn1.xml while the database upload is assembled across
            // packs.
            val filesCache = Utils.filesCacheDB(applicationContext)
            if (!filesCache.exists())
                filesCache.mkdirs()

            try {
                // readDataSize counts payload bytes only, excluding the 11-byte prefix and the
                // header, so it can be compared with the declared dataSize. route and strHeader
                // persist across reads for the completion step and the broadcasts.
                var readDataSize = 0
                var dataStream: OutputStream? = null
                var dataSize: Int = 0
                var strHeader = ""
                var route: String = ""
                var lastPack = false
                var isFirstIteration = true
                // Closing a socket's output stream also closes the socket. So every reply path
                // that closes the stream also ends this loop at its next check.
                while (!clientSocket.isClosed) {

                    var readBytes: Int
                    try {
                        // read blocks until at least one byte arrives, then returns the count, or
                        // returns -1 at end of stream.
                        readBytes = input!!.read(bytes, 0, bytes.size)
                    }catch (ex: Exception){
                        // Every read failure is mapped to a Russian user message, broadcast as
                        // ACTION_UPDATE_ERROR. The thread then returns without sending the client
                        // any reply.
                        if (ex is IOException){
                            handler?.post(
                                UpdateUIThread(
                                    ACTION_UPDATE_ERROR,
                                    "Проверьте соединение с интернетом"
                                )
                            )
                        } else if (ex is NullPointerException){
                            handler?.post(
                                UpdateUIThread(
                                    ACTION_UPDATE_ERROR,
                                    "Что-то пошло не так, попробуйте снова"
                                )
                            )
                        } else if (ex is IndexOutOfBoundsException) {
                            handler?.post(
                                UpdateUIThread(
                                    ACTION_UPDATE_ERROR,
                                    "Внутренняя ошибка"
                                )
                            )
                        } else {
                            handler?.post(
                                UpdateUIThread(
                                    ACTION_UPDATE_ERROR,
                                    "Обратитесь к администратору"
                                )
                            )
                            ex.printStackTrace()
                        }
                        return
                    }


                    // -1 means the client closed its side. On the first read no route is known
                    // yet, so only the UI is told. After the first read the client also gets a
                    // "201" answer.
                    if (readBytes == -1) {
                        System.out.println("qwErrrrrrrrrrrrrrrror")
                        handler?.post(
                            UpdateUIThread(
                                ACTION_UPDATE_ERROR,
                                "Передача была прервана, попробуйте снова"
                            )
                        )
                        if (!isFirstIteration){
                            println("ServerAnswer: Transfer interrupted")
                            val answerJson = gson.toJson(
                                ServerAnswer(
                                    "201",
                                    "Transfer interrupted"
                                )
                            )
                            clientSocket.outputStream.write(answerJson.toByteArray())
                            clientSocket.outputStream.close()
                        }

                        break
                    }
                    if (isFirstIteration) {
                        println(":::: is-First-Pack ::::")
                        isFirstIteration = false

                        // The 11-byte prefix holds 3 ASCII magic bytes followed by two big-endian
                        // ints, because ByteBuffer defaults to big-endian. clear() resets the
                        // position to 0 so the reads below start at the magic bytes. For example,
                        // bytes "MSP" 00 00 00 2A 00 00 10 00 give headerSize 42 and dataSize
                        // 4096.
                        val buffer = ByteBuffer.allocate(11)
                        buffer.put(bytes, 0, 11)
                        buffer.clear()

                        val mspBuff = ByteArray(3)
                        buffer.get(mspBuff, 0, 3)
                        buffer.position(3)

                        val defineRequest = String(mspBuff, Charsets.UTF_8)
                        if (defineRequest == "GET") {
                            clientSocket.outputStream.write(makeHttpResponse())
                            clientSocket.outputStream.close()
                            return
                        } else if (defineRequest == "MSP") {
                            println("buffer:" + String(buffer.array(), Charsets.UTF_8))
                            var headerSize = buffer.int //read int: json header size (3...6)
                            dataSize = buffer.int //read int: data size (7...10)
                            // The header must be non-negative and lie wholly inside this first
                            // read. For example, readBytes 500 allows a headerSize from 0 to 489.
                            // Anything else gets a "201" reply before any bytes are copied.
                            if (headerSize !in 0..readBytes - 11) {
                                clientSocket.outputStream.write(gson.toJson(ServerAnswer("201", "Wrong header size: $headerSize")).toByteArray())
                                clientSocket.outputStream.close()
                                break
                            }

                            val sHeaderBytes = ByteArray(headerSize)
                            System.arraycopy(bytes, 11, sHeaderBytes, 0, headerSize) //header starts with 11 byte
                            strHeader = String(sHeaderBytes, Charsets.UTF_8)
                            println("sHeader:$strHeader")

                            val header: SocketHeader?

                            try {
                                // Gson returns null for empty input instead of throwing, so the
                                // null case is handled separately below with code "301".
                                header = gson.fromJson(strHeader, SocketHeader::class.java)
                            } catch (e: JsonSyntaxException) {
                                println("ServerAnswer: Header is null")
                                e.printStackTrace()
                                val answerJson = gson.toJson(
                                    ServerAnswer(
                                        "201",
                                        "Wrong header: $strHeader"
                                    )
                                )
                                clientSocket.outputStream.write(answerJson.toByteArray())
                                clientSocket.outputStream.close()
                                break
                            }

                            if (header == null) {
                                println("ServerAnswer: Header is null")
                                val answerJson = gson.toJson(
                                    ServerAnswer(
                                        "301",
                                        "Header is null"
                                    )
                                )
                                clientSocket.outputStream.write(answerJson.toByteArray())
                                clientSocket.outputStream.close()
                                break
                            } else {
                                // The route is matched case-insensitively by uppercasing it with
                                // Locale.ROOT before comparing it with the Api names. This avoids
                                // locale-specific case rules.
                                route = header.route.uppercase(Locale.ROOT)
                                println("Route >$route< +++++r++++++o+++++u++t+e+")

                                Utils.ensureOkDialogDismissed()

                                // The "started" broadcasts go out before the password is checked.
                                // A rejected client therefore produces a started event followed by
                                // ACTION_CLIENT_FINISHED.
                                if (route == Api.CHECK_UPDATE.name)
                                    handler?.post(UpdateUIThread(ACTION_UPDATE_CHECK_STARTED, strHeader))
                                else if (route == Api.CHECK_GET.name)
                                    handler?.post(UpdateUIThread(ACTION_GET_CHECK_STARTED, strHeader))
                                else if (route == Api.DB_UPDATE.name || route == Api.UPDATE_DB.name)
                                    handler?.post(UpdateUIThread(ACTION_UPDATE_DB_STARTED, strHeader))
                                else if (route == Api.DB_GET.name)
                                    handler?.post(UpdateUIThread(ACTION_GET_DB_STARTED, strHeader))

                                // The password gate checks in this order. No configured admin
                                // password gives "302" stage 1, an empty header password gives
                                // "202", a null check result gives "302" stage 2, and a mismatch
                                // gives "202". Each of these replies, closes the stream,
                                // broadcasts that the client finished and leaves the loop.
                                if (getAdminPass() == null) {
                                    clientSocket.outputStream.write(jsonAdminPasswordNull(1).toByteArray())
                                    clientSocket.outputStream.close()
                                    handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                                    break
                                } else {
                                    val rawPass = header.pass
                                    val isAdmin: Boolean
                                    if (rawPass.isEmpty()) {
                                        println("ServerAnswer: Empty password")
                                        val answerJson = gson.toJson(
                                            ServerAnswer(
                                                "202",
                                                "Empty password"
                                            )
                                        )
                                        clientSocket.outputStream.write(answerJson.toByteArray())
                                        clientSocket.outputStream.close()
                                        handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                                        break
                                    } else {
                                        val checked = checkAdminPass(rawPass)
                                        if (checked == null) {
                                            clientSocket.outputStream.write(jsonAdminPasswordNull(2).toByteArray())
                                            clientSocket.outputStream.close()
                                            handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                                            break
                                        }
                                        isAdmin = checked

                                        if (!isAdmin) {
                                            println("ServerAnswer: Wrong password")
                                            val answerJson = gson.toJson(
                                                ServerAnswer(
                                                    "202",
                                                    "Wrong password"
                                                )
                                            )
                                            clientSocket.outputStream.write(answerJson.toByteArray())
                                            clientSocket.outputStream.close()
                                            handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                                            break
                                        }
                                    }

                                }

                                // Counts the payload bytes carried by the first read. For example,
                                // readBytes 500 with headerSize 42 adds 500 - 42 - 11 = 447.
                                readDataSize += readBytes - headerSize - 11

                                // A check template is collected in memory and only saved once the
                                // full dataSize has arrived.
                                if (route == Api.CHECK_UPDATE.name) {
                                    dataStream = ByteArrayOutputStream()
                                    dataStream.write(
                                        bytes,
                                        headerSize + 11,
                                        readBytes - headerSize - 11
                                    )
                                } else if (route == Api.CHECK_GET.name) {

                                    // CHECK_GET needs no payload. It replies at once and closes,
                                    // so the loop ends at its next check.
                                    val rJson = getCheckSource()
                                    if (rJson.isNotEmpty()) {
                                        clientSocket.outputStream.write(rJson.toByteArray())
                                    } else {
                                        println("ServerAnswer: Error occurred while parsing Check to JSON. Empty string")
                                        clientSocket.outputStream.write(
                                            gson.toJson(
                                                ServerAnswer(
                                                    "300",
                                                    "Error occurred while parsing Check to JSON. Empty string"
                                                ))
                                                .toByteArray()
                                        )
                                    }
                                    clientSocket.outputStream.close()
                                    handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                                } else if (route == Api.DB_UPDATE.name || route == Api.UPDATE_DB.name) {
                                    println("========1========DATABASE UPDATE====== >$route< ======")
                                    // Pack 1 starts a fresh database transfer. It empties the
                                    // cache directory and the images directory (plain files only,
                                    // subdirectories are kept), and the file is opened in
                                    // overwrite mode. Later packs append to fn1.xml, so packs must
                                    // arrive in order.
                                    val pack = header.packNum
                                    lastPack = header.lastPack

                                    if (pack == 1) {
                                        val filesDir = applicationContext.filesDir
                                        if (!filesDir.exists()) {
                                            filesDir.mkdirs()
                                        }
                                        images = File(filesDir, "images")

                                        if (!images!!.exists())
                                            images!!.mkdirs()

                                        for (file in filesCache.listFiles()!!) {
                                            if (!file.isDirectory)
                                                file.delete()
                                        }
                                        for (file in images!!.listFiles()!!) {
                                            if (!file.isDirectory)
                                                file.delete()
                                        }
                                    }
                                    // every pack is a piece of one XML file: later packs are appended to it
                                    val fileName = "fn1.xml"
                                    dataStream =
                                        FileOutputStream(File(filesCache, fileName).absoluteFile, pack != 1)

                                    dataStream.write(
                                        bytes,
                                        headerSize + 11,
                                        readBytes - headerSize - 11
                                    )
                                } else if (route == Api.DB_GET.name) {
                                    // DB_GET streams the generated XML directly into the socket.
                                    // Only onFail writes a "300" answer and closes here. onEmpty
                                    // and onDirectlySuccess only broadcast that the client
                                    // finished.
                                    val generator = DatabaseToXml()

                                    generator.callbacks = (
                                        object : DatabaseToXml.Callbacks {
                                            override fun onEmpty(message: String) {
                                                println("ServerAnswer: :: onSuccess :: $message")
                                                handler?.post(
                                                    UpdateUIThread(
                                                        ACTION_CLIENT_FINISHED, strHeader
                                                    )
                                                )
                                            }


                                            override fun onFail(message: String) {
                                                println("ServerAnswer: :: onFail :: $message")
                                                clientSocket.outputStream.write(
                                                    gson.toJson(
                                                        ServerAnswer(
                                                            "300",
                                                            message
                                                        )
                                                    ).toByteArray()
                                                )
                                                clientSocket.outputStream.close()
                                                handler?.post(
                                                    UpdateUIThread(
                                                        ACTION_CLIENT_FINISHED,
                                                        strHeader
                                                    )
                                                )
                                            }

                                            override fun onDirectlySuccess() {
                                                println(":::: Directly Success !!")
                                                handler?.post(
                                                    UpdateUIThread(
                                                        ACTION_CLIENT_FINISHED, strHeader
                                                    )
                                                )
                                            }
                                        }
                                    )

                                    generator.startParseDatabaseToXmlDirectlyInOutputStream(
                                        applicationContext,
                                        clientSocket.outputStream
                                    )

                                } else {
                                    // An unknown route returns from run right away, so the
                                    // dataStream close at the end is skipped. dataStream is still
                                    // null on this path.
                                    println("ServerAnswer: No such route: $route")
                                    clientSocket.outputStream.write(gson.toJson(
                                        ServerAnswer(
                                            "201",
                                            "No such route: $route"
                                        )
                                    ).toByteArray())
                                    clientSocket.outputStream.close()
                                    handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                                    return
                                }
                            }
                        }

                    } else {
                        // Every read after the first is pure payload, so all of its bytes are
                        // counted and written.
                        readDataSize += readBytes
                        dataStream?.write(bytes, 0, readBytes)
                    }

                    java.lang.System.out.println("readDataSize=$readDataSize dataSize=$dataSize")

                    // A transfer completes only when the counted payload equals the declared size
                    // exactly. For example, with dataSize 4096 and 447 bytes in the first read,
                    // further reads must add exactly 3649 bytes.
                    if (readDataSize == dataSize) {
                        if (route == Api.CHECK_UPDATE.name) {
                            // The template bytes are decoded with the platform default charset,
                            // not the UTF-8 used for the header.
                            val receivedString = String((dataStream as ByteArrayOutputStream?)!!.toByteArray(), Charset.defaultCharset())
                            println("template :: >$receivedString")
                            // The save is posted to the handler thread, and the "100" reply is
                            // sent without waiting for it to run.
                            handler?.post { updateCheckTemplate(receivedString) }

                            println("ServerAnswer: Check has been updated")
                            val answerJson = gson.toJson(
                                ServerAnswer(
                                    "100",
                                    "Check has been updated"
                                )
                            )
                            clientSocket.outputStream.write(answerJson.toByteArray())
                            clientSocket.outputStream.close()
                            handler?.post(UpdateUIThread(
                                ACTION_CLIENT_FINISHED_WITH_MESSAGE, MESSAGE_CHECK_UPLOAD_SUCCESS ))

                        } else if (route == Api.DB_UPDATE.name || route == Api.UPDATE_DB.name) {
                            println("========2========DATABASE UPDATE====== >$route< ======")

                            // images is per connection and is set only when this connection
                            // carried pack 1. Other packs fall back to the same images path.
                            if (images == null)
                                images = File(applicationContext.filesDir, "images")

                            if (!clientSocket.isClosed) {
                                // The "100" reply only confirms that this chunk of the file
                                // arrived. The import runs only for the last pack, after the reply
                                // has been sent, and its outcome reaches the UI through these
                                // callbacks, not through the client.
                                val starter = XmlToDatabase()
                                starter.callbacks = (object :
                                    XmlToDatabase.Callbacks {
                                    override fun onSuccess() {
                                        println("ServerAnswer: Database has been updated")
                                        handler?.post(
                                            UpdateUIThread(
                                                ACTION_CLIENT_FINISHED_WITH_MESSAGE,
                                                MESSAGE_DATABASE_UPLOAD_SUCCESS
                                            )
                                        )
                                    }

                                    override fun onFail(message: String) {
                                        println("ServerAnswer: Database update F A I L with message: $message")
                                        handler?.post(
                                            UpdateUIThread(
                                                ACTION_CLIENT_FINISHED_WITH_MESSAGE,
                                                MESSAGE_DATABASE_UPLOAD_FAILED
                                            )
                                        )
                                    }
                                })

                                println("ServerAnswer: Database xml-file has been successfully uploaded!")
                                val answerJson = gson.toJson(
                                    ServerAnswer(
                                        "100",
                                        "Database xml-file has been successfully uploaded!"
                                    )
                                )
                                // A failure to send the reply is only logged, so the import below
                                // still starts for the last pack.
                                try {
                                    clientSocket.outputStream.write(answerJson.toByteArray())
                                    clientSocket.outputStream.close()
                                }catch (e:Exception){
                                    Log.e("OutWrite", "success answer--->Exception")
                                    e.printStackTrace()
                                }

                                val xmlPath = File(filesCache, "fn1.xml").absolutePath
                                if (lastPack) starter.startParserXmlToDatabase(xmlPath, images!!, applicationContext)
                                else handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))

                            } else {
                                println("ERROR:: socket was closed, serverAnswer of success impossible...")
                                handler?.post(UpdateUIThread(ACTION_CLIENT_FINISHED, strHeader))
                            }


                        } else {
                            println("E-L--S-E")
                        }
                        // Leaves the loop once the declared size has been reached, whatever the
                        // route.
                        break
                    }
                }
                println(":::::: dataStream.close...")
                // Closing the FileOutputStream releases the file handle for the database route.
                // Closing the ByteArrayOutputStream used for the template has no effect.
                dataStream?.close()
            } catch (e: Exception) {
                println(":::::: Exception...")
                e.printStackTrace()
            }
        }

    }

    /**
     * Turns an action into a local broadcast with the same action string and an "action" extra.
     * The header argument carries either the request's JSON header or a user message. Only the
     * error and with-message actions forward it, as the "message" extra.
     */
    inner class UpdateUIThread(private val action:String, private val header:String) : Runnable{
        override fun run() {
            // There is one branch for each ACTION constant in the companion object. Any other
            // string sends no broadcast and is only logged.
            when (action) {
                SocketServer.ACTION_UPDATE_CHECK_STARTED -> {
                    val intent = Intent(SocketServer.ACTION_UPDATE_CHECK_STARTED)
                    intent.putExtra("action", "upload_complete")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                SocketServer.ACTION_UPDATE_ERROR -> {
                    val intent = Intent(SocketServer.ACTION_UPDATE_ERROR)
                    intent.putExtra("action", "upload_complete_error")
                    intent.putExtra("message", header)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                SocketServer.ACTION_UPDATE_DB_STARTED -> {
                    val intent = Intent(SocketServer.ACTION_UPDATE_DB_STARTED)
                    intent.putExtra("action", "upload_complete")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                SocketServer.ACTION_CLIENT_FINISHED -> {
                    val intent = Intent(SocketServer.ACTION_CLIENT_FINISHED)
                    intent.putExtra("action", "upload_complete_done")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                SocketServer.ACTION_GET_CHECK_STARTED -> {
                    val intent = Intent(SocketServer.ACTION_GET_CHECK_STARTED)
                    intent.putExtra("action", "get_check")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                SocketServer.ACTION_GET_DB_STARTED -> {
                    val intent = Intent(SocketServer.ACTION_GET_DB_STARTED)
                    intent.putExtra("action", "get_database")
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                SocketServer.ACTION_CLIENT_FINISHED_WITH_MESSAGE -> {
                    val intent = Intent(SocketServer.ACTION_CLIENT_FINISHED_WITH_MESSAGE)
                    intent.putExtra("action", "upload_complete_done_with_message")
                    intent.putExtra("message", header)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }


            }

            println("$header::::")
            println("=========== action :: $action::::")
        }

    }

    /**
     * The Api names are compared with the uppercased route from the header. DB_UPDATE and
     * UPDATE_DB take identical paths everywhere.
     */
    companion object {
        enum class Api {
            CHECK_GET,
            CHECK_UPDATE,
            DB_GET,
            DB_UPDATE,
            UPDATE_DB,
        }
        /**
         * Shared by startForeground and removeNotification, so the cancel targets the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 101
        /**
         * The same port serves both the HTTP status page and the MSP protocol. They are told apart
         * by the first three bytes.
         */
        private const val SOCKET_PORT = 6969

        /**
         * Each string is both the broadcast action that receivers register for and the key
         * UpdateUIThread switches on.
         */
        const val ACTION_CLIENT_FINISHED = "com.prinetec.mercuryscales.service.updatedbfinish"
        const val ACTION_CLIENT_FINISHED_WITH_MESSAGE = "com.prinetec.mercuryscales.service.updatedbfinish.withmessage"
        const val ACTION_UPDATE_DB_STARTED = "com.prinetec.mercuryscales.service.updatedb"
        const val ACTION_UPDATE_CHECK_STARTED = "com.prinetec.mercuryscales.service.updatecheck"
        const val ACTION_GET_CHECK_STARTED = "com.prinetec.mercuryscales.service.getcheck"
        const val ACTION_GET_DB_STARTED = "com.prinetec.mercuryscales.service.getdb"
        const val ACTION_UPDATE_ERROR = "com.prinetec.mercuryscales.service.updateerror"

        /**
         * These Russian user-facing texts travel in the "message" extra of
         * ACTION_CLIENT_FINISHED_WITH_MESSAGE broadcasts.
         */
        const val MESSAGE_DATABASE_UPLOAD_SUCCESS = "База данных была успешно обновлена"
        const val MESSAGE_CHECK_UPLOAD_SUCCESS = "Чек был успешно обновлен"
        const val MESSAGE_DATABASE_UPLOAD_FAILED = "Произошла ошибка. База не была обновлена. Попробуйте снова"
        const val MESSAGE_CHECK_UPLOAD_FAILED = "Произошла ошибка. Чек не был обновлен. Попробуйте снова"
    }

}
