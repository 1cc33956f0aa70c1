package com.bratanex.tele;

interface ITeleService {
    void call(String number);
    void dial(String number);
    void answerRingingCall();
    boolean endCall();
    void silenceRinger();
    void cancelMissedCallsNotification();
    int getCallState();
    int getTeleState(String line);
    boolean handlePinMmi(String dialString);
    String callManage(String option);
    String userManage(String option);
}
