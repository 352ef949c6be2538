/*
 * Empty open base type for the result that doInBackground returns.
 */
package cz.zalnevia.magent.sql

open class MATaskState
