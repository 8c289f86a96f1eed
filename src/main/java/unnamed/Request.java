package unnamed;

import java.util.Vector;

/**
 * One request to the server: its path and parameters, and once answered its response: the route
 * bytes, the offers (out filled with Offer), or a StatusResponse (a buy's status, first in out,
 * or an error).
 */
public final class Request {

    public static final int ROUTE = 0;
    public static final int OFFERS = 1;
    public static final int BUY = 2;

    public int type;
    public String path;
    public NameValueList parameters = new NameValueList();
    public Action action = new VoidAction();
    public Vector out;
    public String destination;
    public int routeMode;
    public Object response;

    public Request(int type, String path, Vector out) {
        this.type = type;
        this.path = path;
        this.out = out;
    }

    /** The path with the parameters and the action's description as query. */
    public final String getQuery() {
        StringBuffer query = new StringBuffer(path);
        for (int i = 0; i < parameters.size(); i++) {
            NameValuePair pair = (NameValuePair) parameters.elementAt(i);
            query.append(i == 0 ? '?' : '&').append(pair.name).append('=').append(encode(pair.value));
        }
        return query.append(parameters.isEmpty() ? '?' : '&').append(action.describe()).toString();
    }

    /** Sets the response from the server's status and body. */
    public final void setAnswer(int code, byte[] body) {
        String text = body == null ? "" : toText(body).trim();
        if (type == ROUTE) {
            response = code == 200 ? (Object) body : new StatusResponse(text);
        } else if (type == OFFERS) {
            if (code == 200) {
                NmeaTokenizer lines = new NmeaTokenizer(text, "\n");
                for (String line = lines.nextToken(); line != null; line = lines.nextToken()) {
                    line = line.trim();
                    int idEnd = line.indexOf('|');
                    int summaryEnd = line.indexOf('|', idEnd + 1);
                    if (idEnd > 0 && summaryEnd > idEnd) {
                        out.addElement(new Offer(line.substring(0, idEnd), line.substring(idEnd + 1, summaryEnd),
                                line.substring(summaryEnd + 1)));
                    }
                }
            } else {
                System.out.println("offers: " + code + " " + text);
            }
            response = out;
        } else {
            out.addElement(text);
            response = new StatusResponse(text);
        }
    }

    private static String toText(byte[] body) {
        try {
            return new String(body, "UTF-8");
        } catch (Exception e) {
            return new String(body);
        }
    }

    /** URL encoding of UTF-8 bytes: letters and digits stay, every other byte is %XX. */
    public static String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ',' || c == '-') {
                encoded.append((char) c);
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return encoded.toString();
    }
}
