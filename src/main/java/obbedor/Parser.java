/*
 * Turns one server message into named fields. The message is a set of lines separated by CR LF,
 * each starting with a configured keyword and carrying its value after the first colon. parse
 * first resets every field through init, so one instance can be reused for successive messages.
 * The getters then expose what the last message contained.
 */
package obbedor;

public class Parser {
    
private String action;
private String type;
private String title;
private String text;
private String time;
private boolean reauth;
private int jobid;
private String job;
private String message;
private boolean show;

/**
 * Empty strings, false and 0 are what a field keeps when the message has no line for it, so
 * getters never return null after parse.
 */
public void init() {
    action="";
    type="";
    title="";
    text="";
    time="";
    reauth=false;
    jobid=0;
    job="";
    message="";
    show=false;
}
     
    /**
     * Every line is tested against every keyword, and a later line overrides an earlier one with
     * the same keyword. A line may fill several fields when one configured keyword is a prefix of
     * another, for example if the JOB keyword is a prefix of the JOBID keyword. A line without a
     * colon gives the whole line as its value, since indexOf returns -1 and substring starts at 0.
     */
    public void parse(String input) {
    init();        
        String [] s=input.split("\r\n");
        for(int i=0; i<s.length; i++) {
            // A keyword missing from the configuration yields null, and startsWith(null) throws
            // NullPointerException.
            if(s[i].startsWith(Configuration.getProperty(Configuration.ACTION))) action=s[i].substring(s[i].indexOf(":")+1);
            if(s[i].startsWith(Configuration.getProperty(Configuration.TYPE))) type=s[i].substring(s[i].indexOf(":")+1);
            if(s[i].startsWith(Configuration.getProperty(Configuration.TITLE))) title=s[i].substring(s[i].indexOf(":")+1);
            if(s[i].startsWith(Configuration.getProperty(Configuration.TEXT))) text=s[i].substring(s[i].indexOf(":")+1);
            if(s[i].startsWith(Configuration.getProperty(Configuration.TIME))) time=s[i].substring(s[i].indexOf(":")+1);
            // The value must be an integer or NumberFormatException leaves parse; only -1 means
            // true. For example, a reauth value of "-1" gives true and a value of "1" gives false.
            if(s[i].startsWith(Configuration.getProperty(Configuration.REAUTH))) reauth=Integer.valueOf(s[i].substring(s[i].indexOf(":")+1))==-1;            
            // Spaces around the number or a non-numeric value make Integer.valueOf throw, aborting
            // the parse with the remaining fields left at their reset values.
            if(s[i].startsWith(Configuration.getProperty(Configuration.JOBID))) jobid=Integer.valueOf(s[i].substring(s[i].indexOf(":")+1));
            if(s[i].startsWith(Configuration.getProperty(Configuration.JOB))) job=s[i].substring(s[i].indexOf(":")+1);
            if(s[i].startsWith(Configuration.getProperty(Configuration.MESSAGE))) message=s[i].substring(s[i].indexOf(":")+1);                        
            // Same -1-means-true rule as reauth; Main.viewDialog uses this flag to decide whether
            // to show its window.
            if(s[i].startsWith(Configuration.getProperty(Configuration.SHOW))) show=Integer.valueOf(s[i].substring(s[i].indexOf(":")+1))==-1;                        
        }
    }
    
    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public int getJobid() {
        return jobid;
    }

    public void setJobid(int jobid) {
        this.jobid = jobid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isReauth() {
        return reauth;
    }

    public void setReauth(boolean reauth) {
        this.reauth = reauth;
    }

    public String getText() {
            return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
