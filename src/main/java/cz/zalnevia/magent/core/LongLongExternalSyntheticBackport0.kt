package cz.zalnevia.magent.core
