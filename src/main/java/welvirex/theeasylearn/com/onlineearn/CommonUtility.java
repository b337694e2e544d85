package welvirex.theeasylearn.com.onlineearn;

/** The backend's base URL: the stand-in backend (stubs/backend) on this machine. */
public class CommonUtility {
    public static final String getServerURL = "http://localhost:8765/";
}
