package code;

public interface HttpHandler { }
