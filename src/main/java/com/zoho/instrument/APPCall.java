package com.zoho.instrument;

import java.util.Map;

/**
 * It represents a async/timer job that is executed under new request and 
 * completed with the help of {@link #complete()} and {@link #complete(Throwable)} methods.
 * 
 *
 */
public class APPCall extends Call {

    
    /**
     * Name of the job.
     */
    private String appCall;

    /**
     * Returns the name of the job.
     * @return {@link String}
     */
    public String getAppCall(){
        return appCall;
    }
    
    /**
     * Used to set name to a job, truncated to 50 characters.
     * @param appCall {@link String}
     */
    public void setAppCall(String appCall){
        // Throws on null; a name of 51 or more characters keeps only its first 50.
        if(appCall.length() > 50){
            appCall = appCall.substring(0, 50);
        }
        this.appCall = appCall;
    }
    
    /**
     * Starts an app job under a continued request.
     */
    @Override
    public void start() {
        super.start();
        // Runs after super.start(), so the call type set by the base class is replaced with the
        // code for APPCall.
        setCallType(ObjectMapper.getCodeForClass(APPCall.class));
    }
    
    static class AppMarshallerUtil{
        static final Integer NAME = 1;
    }
    
    @Override
    public void loadValues(Map values) {
        super.loadValues(values);
        // A missing name falls back to "APP"; any other value goes through setAppCall and so is
        // cut to 50 characters.
        setAppCall(values.get(AppMarshallerUtil.NAME)==null? "APP":values.get(AppMarshallerUtil.NAME).toString());
    }
    
    @Override
    public Map<Object,Object> asMap() {
        Map<Object,Object> map = super.asMap();
        // Key 1 sits beside the 101 to 112 keys of Call, so the two key sets never collide in one
        // map.
        map.put(AppMarshallerUtil.NAME,getAppCall());
        return map;
    }
}
