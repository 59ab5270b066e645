/*
 * Thread that runs the service's blocking sendMessageToNodes off the main thread and stops the
 * service once sending finishes or the node query fails.
 */
package com.cyrovik.wecker;

class SendMessageThread extends Thread {
    final MessageService service;
    final String message;

    SendMessageThread(MessageService service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        service.sendMessageToNodes(message);
        service.stopSelf();
    }
}
