package app.dalnevia.tv;

// Ties a stage and its scene to the service and the stage id they were made for.
record StageServiceListener(StageService s, int me) {
    }
