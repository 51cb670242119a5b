package fc.dessy.api;

import fc.util.connection.MIDPServer;
import fc.util.connection.ServerConnection;
import fc.util.log.Log;

import java.io.IOException;

public class DessyApiRemote implements Runnable {

    protected ServerConnection connection = null;
    protected int port = -1;
    private boolean listening = false;

    /** Creates a new Dessy api remote.
	@param port TCP port to listen on.
    **/
    public DessyApiRemote(int port){
        this.port = port;
    }

    public void run(){
	listening = true;
        Log.log(this.getClass().getName() + " listening on port " + port, Log.INFO);
        // Open the server, then hand each accepted connection to its own executor thread.
        // Without a server (e.g. the port is taken) there is nothing to accept.
        try {
            openServer();
        } catch (IOException e) {
            e.printStackTrace();
            Log.error("[DessyApiRemote caught: " + e);
            listening = false;
        }
        while (listening) {
            DessyApiCommandExecutor dace = new DessyApiCommandExecutor(connection.accept());
            (new Thread(dace)).start();
        }
    }

    protected void openServer() throws IOException{
	connection = MIDPServer.open(port);
    }

}
