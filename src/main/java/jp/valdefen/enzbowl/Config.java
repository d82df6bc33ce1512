package jp.valdefen.enzbowl;

/**
 * RewardHelper初期化用の設定
 */
public class Config
{
}
