/*
 * Kinds of split end; isAllowedWith lets a specified All admit every kind, otherwise only an exact
 * match.
 */
package ai.grazie.code.features.common.cli.completion.splitting

enum class SplittingEndStrategy {
  CurrentLine,
  RandomLine,
  Block,
  Immediate,
  All;

  fun isAllowedWith(specified: SplittingEndStrategy): Boolean {
    return specified == All || specified == this
  }
}
